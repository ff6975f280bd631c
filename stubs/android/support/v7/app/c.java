// Stand-in for the support library's alert dialog, under the obfuscated names the screens call (c.a is its
// builder); it hands each call on to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * No title: the dialog's view or message carries the text.
         */
        public a a() {
            builder.setTitle(null);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /**
         * The positive (closing) button.
         */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /**
         * The negative button.
         */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        public AlertDialog b() {
            return builder.create();
        }
    }
}
