package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * A source of contacts in a content provider: where its rows are, which columns hold what, and
 * the contacts' photos.
 */
public abstract class ContactDataSource
{
    public abstract Uri getContentUri();

    public abstract String getDisplayNameColumn();

    public abstract String getDataColumn();

    public abstract String getContactIdColumn();

    public abstract String getStarredColumn();

    public abstract String getTypeColumn();

    public abstract String getLabelColumn();

    public abstract String getTypeLabel(int type, Context appContext);

    public abstract boolean isDefaultType(int type);

    public abstract void setContext(Context context);

    public abstract Bitmap loadPhoto(String contactId);

    public abstract Bitmap loadScaledPhoto(String contactId);

    public abstract void registerObserver(ContentObserver observer);
}
