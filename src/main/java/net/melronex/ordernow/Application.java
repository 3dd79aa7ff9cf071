package net.melronex.ordernow;

import java.lang.ref.WeakReference;

import net.melronex.ordernow.ui.scenes.BaseActivity;

/**
 * The app: keeps the activity in the foreground, which the gateway's session checks use.
 */
public class Application extends android.app.Application {

    public static WeakReference<BaseActivity> currentActivity;
}
