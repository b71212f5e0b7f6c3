/*
 * Makes a whole SpannableString clickable and ties the click to a call-to-action text and id,
 * forwarding each click to a CtaListener when one is set.
 */
package abbi.io.abbisdk;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

public class ClickableCta implements ClickableLink {

    public String cta;
    public long ctaId;
    /**
     * May be set after construction; a click with no listener does nothing.
     */
    public CtaListener listener;

    public ClickableCta(SpannableString spannableString) {
        applyClickSpan(spannableString);
    }

    public void onTextChanged(String text) {

    }

    @Override
    public String getCta() {
        return cta;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setListener(CtaListener listener) {
        this.listener = listener;
    }

    /**
     * Covers the text from 0 to its current length with one ClickableSpan; the span passes this
     * object, not the clicked view, to the listener.
     */
    public final void applyClickSpan(SpannableString spannableString) {
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (listener != null) {
                    listener.onCtaClick(ClickableCta.this);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link look from ClickableSpan except for the underline.
                ds.setUnderlineText(false);
            }
        }, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
