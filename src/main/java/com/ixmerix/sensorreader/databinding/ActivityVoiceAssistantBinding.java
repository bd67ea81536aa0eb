/*
 * Gives typed access to the views of the activity_voice_assistant layout: a ScrollView root
 * holding three MaterialButtons, two TextViews and one EditText. The inflate overloads inflate the
 * layout and hand the root to bind. bind checks each of the six ids in a fixed order and calls the
 * private constructor only once all of them are found, so no field of a built instance is null.
 */
package com.ixmerix.sensorreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixmerix.sensorreader.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityVoiceAssistantBinding implements ViewBinding {
    /**
     * bind casts the view it receives to ScrollView, so a root of another class throws
     * ClassCastException.
     */
    private final ScrollView rootView;

    public final MaterialButton voiceBack;

    public final MaterialButton voiceConfirm;

    public final TextView voicePreview;

    public final MaterialButton voiceRecognize;

    public final TextView voiceStatus;

    public final EditText voiceText;

    /**
     * Reachable only from bind, after all six lookups have returned non-null views.
     */
    private ActivityVoiceAssistantBinding(ScrollView rootView,
            MaterialButton voiceBack,
            MaterialButton voiceConfirm,
            TextView voicePreview,
            MaterialButton voiceRecognize,
            TextView voiceStatus,
            EditText voiceText) {
        this.rootView = rootView;
        this.voiceBack = voiceBack;
        this.voiceConfirm = voiceConfirm;
        this.voicePreview = voicePreview;
        this.voiceRecognize = voiceRecognize;
        this.voiceStatus = voiceStatus;
        this.voiceText = voiceText;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityVoiceAssistantBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A true attachToParent requires a non-null parent, because addView is called on it directly.
     */
    public static ActivityVoiceAssistantBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_voice_assistant, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks voice_back first and voice_text last, and a missing view stops the checks at once.
     */
    public static ActivityVoiceAssistantBinding bind(View rootView) {
        // Looks up every required child; the first missing one is reported by its resource name.
        int id;
        missingId: {
            id = R.id.voice_back;
            MaterialButton voiceBack = ViewBindings.findChildViewById(rootView, id);
            if (voiceBack == null) {
                break missingId;
            }

            id = R.id.voice_confirm;
            MaterialButton voiceConfirm = ViewBindings.findChildViewById(rootView, id);
            if (voiceConfirm == null) {
                break missingId;
            }

            id = R.id.voice_preview;
            TextView voicePreview = ViewBindings.findChildViewById(rootView, id);
            if (voicePreview == null) {
                break missingId;
            }

            id = R.id.voice_recognize;
            MaterialButton voiceRecognize = ViewBindings.findChildViewById(rootView, id);
            if (voiceRecognize == null) {
                break missingId;
            }

            id = R.id.voice_status;
            TextView voiceStatus = ViewBindings.findChildViewById(rootView, id);
            if (voiceStatus == null) {
                break missingId;
            }

            id = R.id.voice_text;
            EditText voiceText = ViewBindings.findChildViewById(rootView, id);
            if (voiceText == null) {
                break missingId;
            }

            return new ActivityVoiceAssistantBinding((ScrollView) rootView, voiceBack,
                    voiceConfirm, voicePreview, voiceRecognize, voiceStatus, voiceText);
        }
        // Example: if voice_status is absent, id holds R.id.voice_status at the break and the
        // message ends with id/voice_status; voice_text is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
