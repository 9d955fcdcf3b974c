// Stand-in for androidx LocalBroadcastManager: an in-process receiver registry; each sent intent
// goes to every receiver whose IntentFilter matches, on the main thread.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalBroadcastManager {

    private static final class Record {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        volatile boolean dead;

        Record(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Record> records = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LocalBroadcastManager.class) {
            Context app = context.getApplicationContext();
            // When the application context differs, a new manager with no receivers replaces the
            // old one, whereas androidx keeps its first instance for the whole process.
            if (instance == null || instance.appContext != app)
                instance = new LocalBroadcastManager(app);
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (records) {
            records.add(new Record(filter, receiver));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (records) {
            Iterator<Record> it = records.iterator();
            while (it.hasNext()) {
                Record record = it.next();
                if (record.receiver == receiver) {
                    record.dead = true;
                    it.remove();
                }
            }
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Record> targets = new ArrayList<>();
        synchronized (records) {
            for (Record record : records) {
                if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0)
                    targets.add(record);
            }
        }
        if (targets.isEmpty())
            return false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Record record : targets) {
                    if (!record.dead)
                        record.receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
