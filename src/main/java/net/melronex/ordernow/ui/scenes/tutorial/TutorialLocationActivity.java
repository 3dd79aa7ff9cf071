package net.melronex.ordernow.ui.scenes.tutorial;

import net.melronex.ordernow.ui.scenes.BaseActivity;

/**
 * The tutorial screen about location use.
 */
public class TutorialLocationActivity extends BaseActivity {
}
