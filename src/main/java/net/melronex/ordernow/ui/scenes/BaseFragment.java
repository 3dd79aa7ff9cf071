/*
 * Base for fragments hosted in HomeActivity. It keeps a typed reference to the host, lets
 * subclasses claim button presses by overriding handlers that by default report them as not
 * handled, and turns off child clipping on the fragment's root view.
 */
package net.melronex.ordernow.ui.scenes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected HomeActivity homeActivity;
    protected FieldListener listener;
    protected String label;

    /**
     * False means the fragment did not handle the press; subclasses return true to claim it.
     */
    public boolean handleButton(Button button) {
        return false;
    }

    public boolean handleImageButton(ImageButton button) {
        return false;
    }

    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if getActivity() is not a HomeActivity.
        homeActivity = (HomeActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view must be a ViewGroup or this cast throws. Turning off clipping lets
        // children draw past their parent's bounds and into its padding.
        ViewGroup viewGroup = (ViewGroup) view;

        viewGroup.setClipChildren(false);
        viewGroup.setClipToPadding(false);
    }

    /**
     * Callbacks that take an EditText to validate and that receive the text value on each change
     * and on submit.
     */
    public interface FieldListener {

        boolean validateField(EditText editText);

        void onFieldChanged(String value);

        void onFieldSubmitted(String value);
    }
}
