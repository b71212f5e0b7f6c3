/*
 * Radio-button group that reports its choice as the checked child's position, not its view id. Any
 * check change marks the group answered, then notifies the change listener and the owning input
 * step, both held weakly. setValue drives the same path by checking a child by index.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import java.lang.ref.WeakReference;

public class RadioGroupWidget extends RadioGroup implements CtaElement, RadioGroup.OnCheckedChangeListener {

    /**
     * Weak references, so the widget does not keep its step or listener alive; both are
     * null-checked before each use.
     */
    public WeakReference<InputStep> widgetRef;
    public WeakReference<WidgetChangeListener> listenerRef;
    public long ctaId;
    public boolean mandatory = false;
    /**
     * Set on the first check change and never cleared; together with mandatory it decides
     * isActive, so a mandatory group stays inactive until something is checked.
     */
    public boolean answered = false;


    public RadioGroupWidget(Context context) {
        super(context);
        setOnCheckedChangeListener(this);
    }

    @Override
    public boolean isActive() {
        return !mandatory || answered;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "radio";
    }

    @Override
    public Object getValue() {
        // Returns the checked button's index among the children, e.g. 2 when the third child is
        // checked; -1 when nothing is checked, and also -1 if the lookup throws.
        int id = getCheckedRadioButtonId();
        if (id == -1) return -1;
        int pos = -1;
        try {
            pos = indexOfChild(findViewById(getCheckedRadioButtonId()));
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return pos;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Marked on every change, including one caused by setValue, before the listener and then
        // the input step receive the new index.
        answered = true;
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onWidgetChanged(this);
        }

        if (widgetRef != null && widgetRef.get() != null) {
            widgetRef.get().onValueChanged(getValue());
        }
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public void setListener(WidgetChangeListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    public void setMandatory(boolean mand) {
        mandatory = mand;
    }

    /**
     * Accepts any object whose text is an integer index, e.g. 2 or "2"; null or -1 changes
     * nothing.
     */
    @Override
    public void setValue(Object res) {
        if (res == null) return;

        try {
            // Unparsable text, or an index past the last child (getChildAt then gives null),
            // throws inside the try and is only logged. Checking a child fires onCheckedChanged
            // through the group, which notifies the listeners.
            int radioIndex = Integer.parseInt(res.toString());
            if (radioIndex == -1) return;
            ((AppCompatRadioButton) getChildAt(radioIndex)).setChecked(true);
        } catch (Exception e) {
            SdkLog.error("failed to setValue " + e.getMessage());
        }
    }

    @Override
    public void setWidget(InputStep widget) {
        widgetRef = new WeakReference<>(widget);
    }
}
