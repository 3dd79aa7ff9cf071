/*
 * A Runnable that moves focus to the given EditText; the fragment passed to the constructor is not
 * kept.
 */
package net.melronex.ordernow.ui.scenes.account;

import android.widget.EditText;

class FocusRequestTask implements Runnable {

    private final EditText target;

    FocusRequestTask(AccountProfileFragment fragment, EditText target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.requestFocus();
    }
}
