/*
 * A dialog click listener whose onClick does nothing; the fragment passed in is not kept.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.content.DialogInterface;

class NoopDialogClickListener implements DialogInterface.OnClickListener {

    NoopDialogClickListener(EmployersFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
