/*
 * Captures 16-bit mono PCM from the microphone on a dedicated thread and passes each 20 ms frame
 * to the media engine through Media.MicrophoneData. run() calls recordAudio(), which builds and
 * starts an AudioRecord and then reads frames until stop() clears the volatile running flag. run()
 * then reports the outcome to the MicListener. stop() clears the flag, and it stops and releases
 * the recorder on a short-lived helper thread. Recorder setup, teardown and calls into Media or
 * the listener are done under the shared CLock, so the helper thread and the capture thread take
 * turns with the recorder.
 */
package solredor.MobileVoip.e.audio;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import solredor.MobileVoip.audio.AudioPreferences;
import solredor.MobileVoip.net.Log2;
import solredor.MobileVoip.services.ServiceLog;

/**
 * running is set true only in the constructor. Once stop() has cleared it, a later run() builds no
 * recorder and recordAudio() returns false.
 */
public class MicrophoneThread implements Runnable{

    /**
     * Written by the capture thread and by stop()'s helper thread. It is null before setup and
     * after either side releases it.
     */
    AudioRecord recorder;
    MicListener listener;
    int sampleRate;
    Context context;
    /**
     * Volatile so the capture loop sees stop()'s write without taking CLock.
     */
    volatile boolean running;

    /**
     * Replaced in run() with a tag that carries the capture thread's id.
     */
    String logTag;
    /**
     * Set on each failure path of recordAudio() and handed to the listener. It stays empty after a
     * normal stop.
     */
    String errorMessage;

    public MicrophoneThread(int sampleRate, Context context, MicListener micListener) {
        this.listener = micListener;
        this.sampleRate = sampleRate;
        this.context=context;
        running = true;
        logTag = "media_recorder";
        errorMessage = "";
    }

    /**
     * Returns at once. When a recorder exists, the helper clears running only after it takes
     * CLock, so it cannot overlap the setup that recordAudio() does under that lock.
     */
    public void stop(){
        Log2.info(logTag, "["+getClass().getName()+"]"+" > Stop() AudioRecord (MICROPHONE) ("+ this.recorder +")");
        if(recorder != null)
        {
            // Stopping and releasing is done on a separate thread
            new Thread(new Runnable(){
                public void run(){
                    CLock.getInstance().myLock();
                    running = false;
                    try{
                        if (recorder != null) {
                            if(recorder.getState() == AudioRecord.STATE_INITIALIZED)
                            {
                                recorder.stop();
                                Log2.info(logTag, "["+getClass().getName()+"]"+" > Stop() - Waiting");
                                // Polls every 5 ms until the recorder has left the recording
                                // state, and only then releases it.
                                while(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                                {
                                    SystemClock.sleep(5);
                                }
                            }
                            Log2.info(logTag, "["+getClass().getName()+"]"+" > Stop() - Releasing");
                            recorder.release();
                            // Nulling the field lets the capture loop and the final cleanup in
                            // recordAudio() see that the recorder is gone.
                            recorder = null;
                            Log2.info(logTag, "["+getClass().getName()+"]"+" > Stop() - Stopped");
                        }
                    }catch(Throwable e){
                        Log2.fatal(logTag, "Exception while stopping player: " + e.toString());
                    }
                    CLock.getInstance().myUnlock();
                }
            }).start();
        }else{
            // No recorder yet. Clearing the flag is enough, because recordAudio() checks it under
            // CLock before it builds one.
            running = false;
            Log2.info(logTag, "["+getClass().getName()+"]"+" > Stop() AudioRecord (MICROPHONE) -> NOTHING TO STOP????? m_cAudioRecord: "+recorder);
        }
    }


    @Override
    public void run() {
        logTag = "media_recorder ["+ Thread.currentThread().getId()+"] ";

        errorMessage = "";
        // Stays true if recordAudio() throws, so the listener is told that capture ended on an
        // error.
        boolean retVal = true;
        try{
            retVal = recordAudio();
        }catch(Throwable e){
            Log2.error(logTag, "["+getClass().getName()+"]"+" > run() " + "Exception occured in Microphone thread: " + e.toString());
            if (recorder != null)
            {
                recorder.release();
                recorder = null;
            }
        }
        // The listener runs under CLock, taking turns with stop()'s helper thread and the Media
        // calls.
        CLock.getInstance().myLock();
        if (listener != null){
            Log2.info(logTag, "["+getClass().getName()+"]"+" > run(), MicThread is STOPPED!!");
            listener.onMicrophoneStopped(retVal, errorMessage);
        }
        else{
            Log2.error(logTag, "["+getClass().getName()+"]"+" > run(), No interface mic stopped!!");
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * Returns true when capture ends on an error, with errorMessage set, and false when it ends
     * because running was cleared. It sizes the buffer, picks the source, creates and starts the
     * recorder under CLock, then reads and forwards frames until stopped.
     */
    private boolean recordAudio(){
        // Runs the capture loop at the platform's urgent-audio thread priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        boolean retVal=true;    //  true when recording ended because of an error
        int nFrameSize = 20;	//  packet time of 20 ms
        int iSampleFreq = sampleRate;
        int iBufferSize = AudioRecord.getMinBufferSize(iSampleFreq,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Samples per 20 ms frame. At 8000 Hz this is 8000 / (1000 / 20) = 8000 / 50 = 160.
        int iSampleCount = (iSampleFreq/(1000 / nFrameSize));
        long mMilPrev = 0;


        // getMinBufferSize reports failure as a negative code. Both known codes end capture as an
        // error before any recorder exists.
        if(iBufferSize<0)
        {
            if(iBufferSize==AudioRecord.ERROR_BAD_VALUE)
            {
                errorMessage = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
                return retVal;
            }

            if(iBufferSize==AudioRecord.ERROR)
            {
                errorMessage = "[Recorder] ERROR: The implementation was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes, Reason: AudioRecord.ERROR";
                return retVal;
            }
        }

        // Small minimum sizes are raised to 4096 * 1.5 = 6144. A reported 640 becomes 6144, and
        // the recorder below is given twice that, 12288.
        if(iBufferSize > 0 && iBufferSize < 4096){
            iBufferSize = (int) (4096 * 1.5);
        }

        Log2.info(logTag, "Mic buffersize = " + iBufferSize);

        int iDevice = MediaRecorder.AudioSource.MIC;
        int iEchoCancelMode = AudioPreferences.getInstance().getEchoCancellerMode();
        // VOICE_COMMUNICATION is chosen only when the stored echo canceller mode is 1 on Honeycomb
        // or later. Every other case records from MIC.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && iEchoCancelMode == 1) { // echo canceller on
            Log2.info(logTag, "Using VOICE_COMMUNICATION recording source");
            iDevice = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        else
            Log2.info(logTag, "Using MIC recording source");

        // Held until the recorder is started or abandoned, so stop()'s helper thread cannot
        // release it mid-setup. Each return below unlocks first.
        CLock.getInstance().myLock();

        if(!running)
        {
            CLock.getInstance().myUnlock();
            return false;   // stop was called just now
        }
        try{
            recorder = new AudioRecord(iDevice, iSampleFreq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize<<1);
        }
        catch(IllegalArgumentException e){
            String str = "[Recorder] ERROR: (1st) Invalid argument used, source :"+ iDevice +", iSampleFreq: "+iSampleFreq+" iBufferSize: "+(iBufferSize<<1)+", Reason: "+e.toString();
            ServiceLog.log(getClass().getName()+".Mic() ->"+str);
        }

        // Fall back to the plain microphone source and switch the echo canceller off
        if (recorder == null || (recorder != null && recorder.getState() != AudioRecord.STATE_INITIALIZED && iDevice == MediaRecorder.AudioSource.VOICE_COMMUNICATION)){
            // A retry happens when the first build threw, or when a VOICE_COMMUNICATION recorder
            // came up uninitialized. The failed recorder is released before the field is replaced.
            if(recorder != null)
                recorder.release();
            // Mode 0 keeps the stored preference in line with the MIC source actually in use. The
            // stored mode is set back only if this second attempt throws.
            AudioPreferences.getInstance().setEchoCancellerMode(0);
            try{
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, iSampleFreq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize << 1);
            }
            catch(IllegalArgumentException e){
                errorMessage = "[Recorder] ERROR: (2nd) Invalid argument used, source :"+ iDevice +", iSampleFreq: "+iSampleFreq+" iBufferSize: "+(iBufferSize<<1)+", Reason: "+e.toString();
                ServiceLog.log(getClass().getName()+".Mic() ->"+errorMessage);
                AudioPreferences.getInstance().setEchoCancellerMode(iEchoCancelMode);
                CLock.getInstance().myUnlock();
                return true;
            }
        }

        // Reached with the recorder from either attempt. An uninitialized recorder from a first
        // MIC attempt is not retried and lands in the else branch.
        if(recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED)
        {
            if(recorder != null){
                try{
                    recorder.startRecording();
                }
                catch(IllegalStateException e){
                    errorMessage = "[Recorder] ERROR: Could not start recording -> wrong state, Reason: "+e.toString();
                    ServiceLog.log(getClass().getName()+".Mic() ->"+errorMessage);
                    recorder.release();
                    CLock.getInstance().myUnlock();
                    return true;   //  error
                }
            }
            // Unlocked once recording has started, so stop()'s helper thread can take CLock while
            // the loop runs.
            CLock.getInstance().myUnlock();

            // One frame buffer is reused for every read. MicrophoneData gets the same array each
            // pass, together with the count actually read.
            short[] arrShortSamples=new short[iSampleCount];
            int iReadSamples=0;


            while(running) {
                // Pace the reads to one frame every 20 ms
                long mMilNow = System.currentTimeMillis();
                long mMilWait = 20 - (mMilNow - mMilPrev);
                if(mMilWait>0)
                {
                    try {
                        Thread.sleep(mMilWait);
                    } catch(InterruptedException e)
                    {}

                    // Sets the wake time to mMilPrev + 18 rather than reading the clock again, so
                    // each pace runs 2 ms short. With mMilPrev 1000, the wake is taken as 1018,
                    // and a read that ends at 1021 leaves a 17 ms wait.
                    mMilNow+=mMilWait-2;
                }

                mMilPrev=mMilNow;
                // After the recorder stops, iReadSamples is 0, which neither forwards data nor
                // ends the loop. The loop runs on until running is false. The field is taken
                // once, since stop() releases the recorder and clears it on another thread.
                AudioRecord rec = recorder;
                if(rec != null && rec.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED && running){
                    iReadSamples = rec.read(arrShortSamples,0, iSampleCount);
                }
                else{
                    iReadSamples=0;
                }
                // Only positive counts reach Media, under CLock. Samples read after running was
                // cleared are dropped.
                if(running && iReadSamples > 0){

                    CLock.getInstance().myLock();
                    Media.getInstance().MicrophoneData(arrShortSamples, iReadSamples);
                    CLock.getInstance().myUnlock();
                }
                // A read that fails because stop() released the recorder is a normal stop.
                else if(running && iReadSamples == AudioRecord.ERROR_INVALID_OPERATION){
                    errorMessage = "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION";
                    Log2.error(logTag, errorMessage);
                    rec.release();
                    return retVal;
                }
                else if(running && iReadSamples==AudioRecord.ERROR_BAD_VALUE){
                    errorMessage = "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE";
                    Log2.error(logTag, errorMessage);
                    rec.release();
                    return  retVal;
                }
            } // running
            // Normal end after stop(), which releases the recorder itself, unless it came while
            // the recorder was being built and found none.
            CLock.getInstance().myLock();
            if(recorder != null){
                recorder.release();
                recorder = null;
            }
            CLock.getInstance().myUnlock();
            // False means capture ended because running was cleared, not on an error.
            return false;
        }
        else
        {
            // Reached when the recorder from the last attempt is not initialized. The lock still
            // held from setup is released below before returning true.
            errorMessage = "[Recorder] ERROR: Could not create AudioRecord to an initialization error, source : "+ iDevice +", iSampleFreq: "+iSampleFreq+" iBufferSize: "+(iBufferSize<<1)+", Reason: AudioRecord.STATE_UNINITIALIZED ["+AudioRecord.STATE_UNINITIALIZED+"]";
            ServiceLog.log(getClass().getName()+".Mic() -> "+ errorMessage);
            Log2.error(logTag, errorMessage);
            if(recorder != null)
                recorder.release();
        }

        CLock.getInstance().myUnlock();

        return retVal;
    }
}
