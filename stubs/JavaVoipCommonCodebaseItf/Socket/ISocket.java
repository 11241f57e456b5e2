// Stand-in for the VoIP engine's socket callback interface (the engine is not part of this project).
package JavaVoipCommonCodebaseItf.Socket;

public interface ISocket
{
    void ISocketConnected(int socketHandle);

    void ISocketData(int socketHandle, byte[] data, int dataLen);

    void ISocketDisconnected(int socketHandle, int cancelled);

    void ISocketError(int socketHandle, int errorCode, int errorNum);
}
