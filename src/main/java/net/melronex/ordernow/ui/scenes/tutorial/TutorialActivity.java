package net.melronex.ordernow.ui.scenes.tutorial;

import net.melronex.ordernow.ui.scenes.BaseActivity;

/**
 * The tutorial screen.
 */
public class TutorialActivity extends BaseActivity {
}
