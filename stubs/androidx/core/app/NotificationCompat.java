// Stand-in for androidx NotificationCompat: its Builder builds a framework Notification
// through Notification.Builder (with the channel on API 26+).
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        // setSmallIcon
        public Builder u(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // setColor
        public Builder h(int color) {
            builder.setColor(color);
            return this;
        }

        // setContentTitle
        public Builder k(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // setTicker
        public Builder x(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        // setContentText
        public Builder j(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // setDefaults
        public Builder l(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        // setAutoCancel
        public Builder f(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        // setContentIntent
        public Builder i(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        // build
        public Notification b() {
            return builder.build();
        }
    }
}
