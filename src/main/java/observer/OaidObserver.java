/*
 * Reacts to content change notifications by asking OaidProvider to query the ID of the type fixed
 * at construction; onChange runs on the thread of the handler given to the constructor.
 */
package observer;

import android.database.ContentObserver;
import android.os.Handler;

import oaid.OaidProvider;

/**
 * Re-reads an ID from OaidProvider when the vivo ID provider reports a change.
 */
public final class OaidObserver extends ContentObserver {
    /**
     * Left null by the constructor; until it is assigned, onChange does nothing.
     */
    public OaidProvider provider;
    public int idType;

    public OaidObserver(int idType, Handler handler) {
        super(handler);
        this.idType = idType;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (provider != null) {
            OaidProvider.queryId(idType);
        }
    }
}
