/*
 * Builds the buttons of the call screen's bar from a configuration string. Type.valuesOf turns the
 * string of ordinals into types. Type.inflate makes one button per type with the type's drawable
 * and the bar as click listener, and each button draws its type's name centred over the image on
 * every draw. The type is fixed at construction and read back through getType, so the bar's click
 * handler can tell which button was pressed.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import com.lanmezo.universal.R;

/**
 * One button of a CallButtonBar. Its drawable shows the enabled, disabled and activated states
 * the bar sets; the type's name is written over it and is its content description.
 */
public class CallButtonImageView extends ImageView {

    /**
     * The buttons a configuration can ask for. A configuration lists them as ordinals joined by
     * SEPARATOR, so declaration order fixes the ordinals noted beside each constant: reordering or
     * inserting constants changes what existing configurations show.
     */
    public enum Type {
        MICRO, // 0
        /**
         * The only type with its own drawable; all the others get the shared one that the
         * no-argument constructor passes.
         */
        AUDIO_SOURCE(R.drawable.universal_call_button_audio_source), // 1
        VIDEO, // 2
        VIDEO_PAUSE_RESUME, // 3
        VIDEO_SOURCE, // 4
        FLASH, // 5
        SHARE_MEDIA, // 6
        HANGUP, // 7
        SHARE_PHOTO, // 8
        SHARE_PICTURE, // 9
        ERASE, // 10
        SHARE_STOP, // 11
        RECORDING_PAUSE_RESUME, // 12
        GEOLOCATION, // 13
        MESSAGES, // 14
        SCREENCAST, // 15
        SNAPSHOT, // 16
        SAVE_MEDIA; // 17

        /**
         * split treats this as a regular expression; a comma has no special meaning there.
         */
        public static final String SEPARATOR = ",";

        /**
         * Used by valuesOf to map each parsed number to its Type.
         */
        private static final TypeByOrdinal BY_ORDINAL = new TypeByOrdinal();

        private final int drawable;

        Type() {
            this(R.drawable.universal_call_button);
        }

        Type(final int drawable) {
            this.drawable = drawable;
        }

        /**
         * Parses ordinals joined by SEPARATOR, in order and with repeats. An entry that is not
         * the ordinal of a Type gives null; a trailing separator adds nothing, and a null or empty
         * string gives no entry. Example: "7,1,99," gives HANGUP, AUDIO_SOURCE, null.
         */
        public static Type[] valuesOf(final String buttons) {
            if (buttons == null || buttons.isEmpty()) {
                return new Type[0];
            }
            // split drops trailing empty strings, which is why a trailing separator adds nothing;
            // an empty entry between two separators stays and fails to parse, so "7,,1" gives
            // HANGUP, null, AUDIO_SOURCE.
            final String[] ordinals = buttons.split(SEPARATOR);
            final Type[] types = new Type[ordinals.length];
            for (int index = 0; index < ordinals.length; index++) {
                try {
                    // trim lets spaces around an entry through, so "7, 1" parses like "7,1".
                    types[index] = BY_ORDINAL.get(Integer.parseInt(ordinals[index].trim()));
                } catch (NumberFormatException e) {
                    // Every entry keeps its slot, so the result's indexes match the string's
                    // entries one for one.
                    types[index] = null;
                }
            }
            return types;
        }

        /**
         * Creates this type's button, its clicks going to parent: the bar that adds it. Every
         * type gets a button, so this never returns null today. parent is typed as a click
         * listener rather than a CallButtonBar so that users of Type (the case reports) do not
         * depend on the bar and the producers it checks for.
         */
        public CallButtonImageView inflate(final Context context, final View.OnClickListener parent) {
            final CallButtonImageView button = new CallButtonImageView(context, this);
            button.setImageResource(drawable);
            button.setContentDescription(name());
            button.setOnClickListener(parent);
            return button;
        }
    }

    private final Type type;
    /**
     * One Paint is reused for every draw, and its text size is reset each time.
     */
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CallButtonImageView(final Context context, final Type type) {
        super(context);
        this.type = type;
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The name is shrunk to the button's width, at most 10 px per density unit high.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Reset on every draw so an earlier shrink does not carry over; at density 2.0 the label
        // starts at 20 px.
        labelPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
        final float width = labelPaint.measureText(type.name());
        if (width > getWidth()) {
            // Text width grows in proportion to its size, so scaling by the ratio of widths makes
            // the name just fit: a 150 px name on a 100 px button gets two thirds of its size.
            labelPaint.setTextSize(labelPaint.getTextSize() * getWidth() / width);
        }
        // ascent is negative, so halving height minus ascent minus descent puts the text's middle
        // at the view's middle: with height 100, ascent -15 and descent 5, the baseline lands at
        // 55 and the text spans 40 to 60.
        canvas.drawText(type.name(), getWidth() / 2f, (getHeight() - labelPaint.ascent() - labelPaint.descent()) / 2, labelPaint);
    }

    public Type getType() {
        return type;
    }
}
