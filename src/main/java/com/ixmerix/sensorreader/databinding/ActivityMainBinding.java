/*
 * Gives typed access to the views of the activity_main layout: a LinearLayout root holding ten
 * MaterialButtons, two EditTexts, a RecyclerView, three MaterialSwitches and one TextView. Both
 * inflate overloads inflate the layout and pass the root to bind, which looks up each child by id
 * and only then calls the private constructor. A built instance therefore holds a non-null
 * reference in every public field. Each successful inflate or bind call returns a new object, and
 * nothing is shared between instances.
 */
package com.ixmerix.sensorreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixmerix.sensorreader.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot. bind casts the view it receives to LinearLayout,
     * so a root of any other class fails with a ClassCastException before an instance exists.
     */
    private final LinearLayout rootView;

    /**
     * The public final view fields are set once by the constructor. Because bind constructs only
     * after every lookup succeeds, none of them is null on a built instance.
     */
    public final MaterialButton btnAssistantSettings;

    public final MaterialButton btnDemoNotif;

    public final MaterialButton btnDemoText;

    public final MaterialButton btnEnableListener;

    public final MaterialButton btnEnableSteps;

    public final MaterialButton btnIcsSync;

    public final MaterialButton btnPendingNotices;

    public final MaterialButton btnVoiceAssistant;

    public final MaterialButton btnWlAdd;

    public final MaterialButton btnWlClear;

    public final EditText etIcsUrl;

    public final EditText etWhitelist;

    public final RecyclerView recycler;

    public final MaterialSwitch switchAutoPrecise;

    public final MaterialSwitch switchNoise;

    public final MaterialSwitch switchPrecise;

    public final TextView tvWhitelist;

    /**
     * Private, so bind is the only way to get an instance; it stores each argument without
     * checking it.
     */
    private ActivityMainBinding(LinearLayout rootView,
            MaterialButton btnAssistantSettings,
            MaterialButton btnDemoNotif,
            MaterialButton btnDemoText,
            MaterialButton btnEnableListener,
            MaterialButton btnEnableSteps,
            MaterialButton btnIcsSync,
            MaterialButton btnPendingNotices,
            MaterialButton btnVoiceAssistant,
            MaterialButton btnWlAdd,
            MaterialButton btnWlClear,
            EditText etIcsUrl,
            EditText etWhitelist,
            RecyclerView recycler,
            MaterialSwitch switchAutoPrecise,
            MaterialSwitch switchNoise,
            MaterialSwitch switchPrecise,
            TextView tvWhitelist) {
        this.rootView = rootView;
        this.btnAssistantSettings = btnAssistantSettings;
        this.btnDemoNotif = btnDemoNotif;
        this.btnDemoText = btnDemoText;
        this.btnEnableListener = btnEnableListener;
        this.btnEnableSteps = btnEnableSteps;
        this.btnIcsSync = btnIcsSync;
        this.btnPendingNotices = btnPendingNotices;
        this.btnVoiceAssistant = btnVoiceAssistant;
        this.btnWlAdd = btnWlAdd;
        this.btnWlClear = btnWlClear;
        this.etIcsUrl = etIcsUrl;
        this.etWhitelist = etWhitelist;
        this.recycler = recycler;
        this.switchAutoPrecise = switchAutoPrecise;
        this.switchNoise = switchNoise;
        this.switchPrecise = switchPrecise;
        this.tvWhitelist = tvWhitelist;
    }

    /**
     * Narrows ViewBinding's View return type to LinearLayout, so callers can use layout-specific
     * methods without a cast.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent, so the root gets no layout parameters from a container and is attached
     * nowhere.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A non-null parent supplies layout parameters for the root even though inflation never
     * attaches it. If attachToParent is true, the root is then added as the parent's last child; a
     * null parent in that case throws NullPointerException at addView.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false makes inflate return the layout root rather than the
        // parent, which is the view bind expects.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Also works on a root inflated elsewhere, as long as it is a LinearLayout containing all
     * seventeen ids. Each step sets id before its lookup, so at a break id holds exactly the id
     * that failed.
     */
    public static ActivityMainBinding bind(View rootView) {
        // Looks up every required child; the first missing one is reported by its resource name.
        int id;
        // Any break skips the constructor and falls through to the error path below; the method
        // returns normally only by reaching the return.
        missingId: {
            id = R.id.btnAssistantSettings;
            MaterialButton btnAssistantSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnAssistantSettings == null) {
                break missingId;
            }

            id = R.id.btnDemoNotif;
            MaterialButton btnDemoNotif = ViewBindings.findChildViewById(rootView, id);
            if (btnDemoNotif == null) {
                break missingId;
            }

            id = R.id.btnDemoText;
            MaterialButton btnDemoText = ViewBindings.findChildViewById(rootView, id);
            if (btnDemoText == null) {
                break missingId;
            }

            id = R.id.btnEnableListener;
            MaterialButton btnEnableListener = ViewBindings.findChildViewById(rootView, id);
            if (btnEnableListener == null) {
                break missingId;
            }

            id = R.id.btnEnableSteps;
            MaterialButton btnEnableSteps = ViewBindings.findChildViewById(rootView, id);
            if (btnEnableSteps == null) {
                break missingId;
            }

            id = R.id.btnIcsSync;
            MaterialButton btnIcsSync = ViewBindings.findChildViewById(rootView, id);
            if (btnIcsSync == null) {
                break missingId;
            }

            id = R.id.btnPendingNotices;
            MaterialButton btnPendingNotices = ViewBindings.findChildViewById(rootView, id);
            if (btnPendingNotices == null) {
                break missingId;
            }

            id = R.id.btnVoiceAssistant;
            MaterialButton btnVoiceAssistant = ViewBindings.findChildViewById(rootView, id);
            if (btnVoiceAssistant == null) {
                break missingId;
            }

            id = R.id.btnWlAdd;
            MaterialButton btnWlAdd = ViewBindings.findChildViewById(rootView, id);
            if (btnWlAdd == null) {
                break missingId;
            }

            id = R.id.btnWlClear;
            MaterialButton btnWlClear = ViewBindings.findChildViewById(rootView, id);
            if (btnWlClear == null) {
                break missingId;
            }

            id = R.id.etIcsUrl;
            EditText etIcsUrl = ViewBindings.findChildViewById(rootView, id);
            if (etIcsUrl == null) {
                break missingId;
            }

            id = R.id.etWhitelist;
            EditText etWhitelist = ViewBindings.findChildViewById(rootView, id);
            if (etWhitelist == null) {
                break missingId;
            }

            id = R.id.recycler;
            RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
            if (recycler == null) {
                break missingId;
            }

            id = R.id.switchAutoPrecise;
            MaterialSwitch switchAutoPrecise = ViewBindings.findChildViewById(rootView, id);
            if (switchAutoPrecise == null) {
                break missingId;
            }

            id = R.id.switchNoise;
            MaterialSwitch switchNoise = ViewBindings.findChildViewById(rootView, id);
            if (switchNoise == null) {
                break missingId;
            }

            id = R.id.switchPrecise;
            MaterialSwitch switchPrecise = ViewBindings.findChildViewById(rootView, id);
            if (switchPrecise == null) {
                break missingId;
            }

            id = R.id.tvWhitelist;
            TextView tvWhitelist = ViewBindings.findChildViewById(rootView, id);
            if (tvWhitelist == null) {
                break missingId;
            }

            return new ActivityMainBinding((LinearLayout) rootView, btnAssistantSettings,
                    btnDemoNotif, btnDemoText, btnEnableListener, btnEnableSteps, btnIcsSync,
                    btnPendingNotices, btnVoiceAssistant, btnWlAdd, btnWlClear, etIcsUrl,
                    etWhitelist, recycler, switchAutoPrecise, switchNoise, switchPrecise,
                    tvWhitelist);
        }
        // Example: if only etIcsUrl is absent, the first ten lookups succeed and the eleventh
        // breaks with id set to R.id.etIcsUrl. The message then ends with id/etIcsUrl, and
        // recycler and the later ids are never checked.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
