// Stand-in for androidx LocalBroadcastManager under its obfuscated name b.f.a.a;
// the work is in LocalBroadcastManager, so both names share one receiver registry.
package b.f.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class a_2 extends LocalBroadcastManager {

    public a_2(Context context) {
        super(context);
    }

    // getInstance
    public static a_2 b(Context context) {
        return (a_2) getInstance(context);
    }

    // registerReceiver
    public void c(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
    }

    // sendBroadcast
    public boolean d(Intent intent) {
        return sendBroadcast(intent);
    }

    // unregisterReceiver
    public void e(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }
}
