package net.melronex.ordernow.ui.scenes;

/**
 * The app's host activity.
 */
public class HomeActivity extends BaseActivity {

    public static final int REQUEST_LOCATION_SETTINGS = 7001;
}
