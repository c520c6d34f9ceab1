/*
 * Builds the launcher's themed look and its hand-drawn controls from a theme JSON object. The
 * constructor reads colours, a backdrop image name, a play effect and a title font into final
 * fields once, using built-in values when a key is absent or does not parse; the factory methods
 * then read those fields. Factories create views on the activity, wire clicks to Runnable,
 * BoolSink or IntSink callbacks, and return them for the caller to place (card adds to a non-null
 * parent, setting always does). edgeToEdge pads a root view by bar and cutout insets, backdrop
 * returns a gradient or a cropped, shaded image, and ActionButton keeps repainting while its
 * attention effect is on.
 */
package com.evlelia.port.launcher;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Theme styling and reusable controls.
 *
 * <p>The theme JSON supplies colours for every surface and control. Edge-to-edge layout with inset
 * padding (system bars and display cutouts) lives here too.
 */
final class Ui {

    /**
     * Roles for button(). PRIMARY gets larger text, a taller minimum height and an accentDark
     * stroke over primaryFill. SECONDARY gets a cell fill. Any other value, QUIET included, gets a
     * transparent fill and muted text.
     */
    static final int PRIMARY = 0;
    static final int SECONDARY = 1;
    static final int QUIET = 2;

    /**
     * Context for every created view, and the source of display density, configuration, resources,
     * package name and the window used by edgeToEdge.
     */
    final Activity activity;

    /** Background gradient colours, top to bottom. */
    final int[] background;

    /** Optional bundled backdrop image, shown across the gradient. */
    final String backgroundImage;

    /**
     * Painted over the whole backdrop after the image. The default is black at alpha 0x99, about
     * 60%.
     */
    final int backgroundShade;

    // Surfaces.
    final int card;
    /**
     * Outlines cards and also colours the dividers drawn by setting().
     */
    final int cardStroke;
    /**
     * Fill for secondary buttons, choices and the progress track.
     */
    final int cell;

    // Content.
    final int accent;
    final int accentDark;
    final int primaryFill;
    final int text;
    /**
     * Defaults to accent, as playParticles defaults to text, so a theme that sets only those still
     * gets matching effects. ActionButton can override both per button.
     */
    final int playGlow;
    final int playParticles;
    final int muted;
    final int error;
    final int good;
    /**
     * Fixed value, not read from the theme.
     */
    static final int WARNING = 0xFFFFD166;

    /**
     * "none" turns off attention drawing. "pulse" uses a slower cycle without the sheen and
     * particles. Any other value, including the default "sparkle", draws all of it.
     */
    final String playEffect;

    final Typeface titleFont;
    final Typeface bold;
    final Typeface regular;

    Ui(Activity activity) {
        this.activity = activity;
        JSONObject theme = Spec.get(activity).theme;

        // An entry that fails to parse becomes dark grey instead of aborting. A missing or empty
        // array uses the three built-in stops.
        JSONArray gradient = theme.optJSONArray("background");
        int[] colours;
        if (gradient != null && gradient.length() > 0) {
            colours = new int[gradient.length()];
            for (int i = 0; i < colours.length; i++) {
                colours[i] = parse(gradient.optString(i), 0xFF0B0F14);
            }
        } else {
            colours = new int[] {0xFF141A22, 0xFF0B0F14, 0xFF030405};
        }
        background = colours;
        backgroundImage = theme != null ? theme.optString("backgroundImage", "") : "";
        backgroundShade = colour(theme, "backgroundShade", 0x99000000);

        card = colour(theme, "card", 0xEB181B22);
        cardStroke = colour(theme, "cardStroke", 0x40FFFFFF);
        cell = colour(theme, "cell", 0xFF262A33);
        accent = colour(theme, "accent", 0xFFE8742A);
        accentDark = colour(theme, "accentDark", 0xFF9A4A16);
        primaryFill = colour(theme, "primaryFill", 0xFF3A2414);
        text = colour(theme, "text", 0xFFF2F4F7);
        playGlow = colour(theme, "playGlow", accent);
        playParticles = colour(theme, "playParticles", text);
        muted = colour(theme, "muted", 0xFFA7AFBC);
        error = colour(theme, "error", 0xFFFF8C7A);
        good = colour(theme, "good", 0xFF9FD59A);
        playEffect = theme != null ? theme.optString("playEffect", "sparkle") : "sparkle";

        // Goes through font(), so "serif-bold" becomes family "serif" with BOLD style. The bold
        // and regular faces are fixed and not themed.
        titleFont = font(theme.optString("titleFont", "sans-serif-medium"));
        bold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        regular = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /**
     * With a null theme, or a missing key (optString returns ""), the fallback is returned.
     */
    private static int colour(JSONObject theme, String key, int fallback) {
        return theme != null ? parse(theme.optString(key, ""), fallback) : fallback;
    }

    /**
     * Empty strings return the fallback without parsing. Anything Color.parseColor rejects throws
     * IllegalArgumentException and also yields the fallback. For example "#FF0000" gives
     * 0xFFFF0000, while "#GG0000" gives the fallback.
     */
    static int parse(String value, int fallback) {
        try {
            return value.isEmpty() ? fallback : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Resolves a font spec to a Typeface. "name-bold" / "name-italic" select the style variants;
     * bare names pass straight to the family table.
     */
    static Typeface font(String spec) {
        // At most one suffix is stripped, and "-bold" is checked first. "serif-italic" becomes
        // family "serif" with ITALIC; "serif-bold-italic" keeps "serif-bold" as its family.
        int style = Typeface.NORMAL;
        String family = spec;
        if (family.endsWith("-bold")) {
            style = Typeface.BOLD;
            family = family.substring(0, family.length() - "-bold".length());
        } else if (family.endsWith("-italic")) {
            style = Typeface.ITALIC;
            family = family.substring(0, family.length() - "-italic".length());
        }
        return Typeface.create(family, style);
    }

    /**
     * Scales by display density and rounds. At density 2.75, dp(16) gives 44 px.
     */
    int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Used by buttons() to decide whether three or more buttons share one row.
     */
    boolean wide() {
        return activity.getResources().getConfiguration().screenWidthDp >= 720;
    }

    /**
     * A one-colour theme gets two equal stops, so the gradient renders as a flat fill.
     */
    Drawable backdrop() {
        GradientDrawable gradient = background.length == 1
                ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {background[0], background[0]})
                : new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, background);
        if (backgroundImage.isEmpty()) {
            return gradient;
        }
        // Looks up the name among this package's drawables. A result of 0 means there is no such
        // resource, and the plain gradient is returned.
        int id = activity.getResources().getIdentifier(backgroundImage, "drawable", activity.getPackageName());
        if (id == 0) {
            return gradient;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, which halves memory for a full-screen
        // image. The image needs no alpha because the shade is drawn over it separately.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), id, options);
        // If decoding fails, the plain gradient is returned.
        if (bitmap == null) {
            return gradient;
        }
        // The gradient becomes Backdrop's fallback and is painted beneath the image.
        return new Backdrop(bitmap, backgroundShade, gradient);
    }

    void edgeToEdge(View root) {
        // Below API 35 the window is told not to fit system windows and the bars are made
        // transparent. From 35 on, edge-to-edge is the platform default, so only the inset padding
        // below is applied.
        if (Build.VERSION.SDK_INT < 35) {
            activity.getWindow().setDecorFitsSystemWindows(false);
            activity.getWindow().setStatusBarColor(0x00000000);
            activity.getWindow().setNavigationBarColor(0x00000000);
        }
        // The original padding is captured once, so each insets dispatch adds to this base instead
        // of piling onto padding added by an earlier pass.
        final int padLeft = root.getPaddingLeft();
        final int padTop = root.getPaddingTop();
        final int padRight = root.getPaddingRight();
        final int padBottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int[] inset = edges(insets);
            view.setPadding(padLeft + inset[0], padTop + inset[1], padRight + inset[2], padBottom + inset[3]);
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Triggers a first dispatch now rather than waiting for the next layout change.
        root.requestApplyInsets();
    }

    /** Left, top, right, bottom system bar / cutout insets. */
    private static int[] edges(WindowInsets insets) {
        // Takes the union of system bars and display cutout, so an edge gets whichever of the two
        // is larger.
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        return new int[] {bars.left, bars.top, bars.right, bars.bottom};
    }

    /** A translucent content card, appended to the given parent when one is supplied. */
    LinearLayout card(LinearLayout parent) {
        // A vertical container with a 12dp top margin. With a null parent the params are still set
        // on the view, so a later addView(view) keeps them.
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(16), dp(10), dp(16), dp(14));
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(card);
        surface.setCornerRadius(dp(16));
        surface.setStroke(dp(1), cardStroke);
        view.setBackground(surface);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(12), 0, 0);
        if (parent != null) {
            parent.addView(view, lp);
        } else {
            view.setLayoutParams(lp);
        }
        return view;
    }

    /** A styled text label. */
    TextView label(String text, float sp, int colour) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(colour);
        view.setTypeface(regular);
        // Adds 1dp of extra space and a 1.05 multiplier between lines.
        view.setLineSpacing(dp(1), 1.05f);
        view.setPadding(0, dp(3), 0, dp(2));
        return view;
    }

    /** A setting group: a divider above every setting after the first, and its own container. */
    LinearLayout setting(LinearLayout card, boolean first) {
        // The divider is half a dp tall but at least 1 px. At density 3, dp(1)/2 = 1 px; at
        // density 1 it is 0, which is raised to 1.
        if (!first) {
            View divider = new View(activity);
            divider.setBackgroundColor(cardStroke);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1) / 2));
            lp.topMargin = dp(14);
            lp.bottomMargin = dp(10);
            card.addView(divider, lp);
        }
        // Returned to the caller, which adds the setting's rows into it instead of the card.
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        card.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /** A setting's title line. */
    TextView settingTitle(String text) {
        TextView view = label(text, 15f, this.text);
        view.setTypeface(bold);
        return view;
    }

    /** An upper-case section heading. */
    TextView heading(String text) {
        // Upper-cased with the default locale, so the result follows the device language's case
        // rules.
        TextView view = label(text.toUpperCase(Locale.getDefault()), 12f, accent);
        view.setTypeface(bold);
        view.setLetterSpacing(0.08f);
        view.setPadding(0, dp(6), 0, dp(4));
        return view;
    }

    /** A button with the given role. The primary role is larger than the others. */
    TextView button(String text, int role, Runnable action) {
        return button(text, role, null, action);
    }

    /** A button whose colours and attention effects can be overridden by the given theme object. */
    TextView button(String text, int role, JSONObject theme, Runnable action) {
        // ActionButton reads its colour overrides from the given theme when it is constructed. The
        // text is also used as the tag, so callers can find the button with findViewWithTag.
        TextView view = new ActionButton(theme);
        view.setText(text);
        view.setTag(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(role == PRIMARY ? 19f : 15f);
        view.setTypeface(bold);
        view.setTextColor(role == PRIMARY ? accent : (role == SECONDARY ? this.text : muted));
        view.setMinHeight(dp(role == PRIMARY ? 54 : 46));
        view.setPadding(dp(14), dp(8), dp(14), dp(8));

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(role == PRIMARY ? 14 : 12));
        // Here theme is the per-button override. When it is null or lacks the key, colour()
        // returns the Ui-wide value.
        shape.setColor(role == PRIMARY ? colour(theme, "primaryFill", primaryFill)
                : (role == SECONDARY ? cell : 0x00000000));
        if (role == PRIMARY) {
            shape.setStroke(dp(2), colour(theme, "accentDark", accentDark));
        }
        // The ripple is masked to a 14dp rounded rectangle for every role, matching ActionButton's
        // clip path even where the shape uses 12dp.
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(dp(14));
        mask.setColor(0xFFFFFFFF);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), shape, mask));
        view.setFocusable(true);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /** Start or stop a button's attention animation, according to the active play effect. */
    void attention(TextView button, boolean active) {
        // With "none", effect stays unchanged and only the text colour is set when activating.
        if ("none".equals(playEffect)) {
            if (active) {
                button.setTextColor(text);
            }
            return;
        }
        ((ActionButton) button).effect = active ? 2 : 1;
        if (active) {
            button.setTextColor(text);
        }
        // The redraw starts the frame loop in ActionButton.onDraw, which keeps itself going.
        button.invalidate();
    }

    /** Text buttons sharing a row on wide screens, stacked on phones. */
    LinearLayout buttons(TextView... views) {
        LinearLayout row = new LinearLayout(activity);
        // Buttons share a row when there are more than one and either the screen is wide or there
        // are exactly two. Three buttons on a 400dp phone stack; two share a row; three at 800dp
        // share a row.
        boolean shared = views.length > 1 && (wide() || views.length == 2);
        row.setOrientation(shared ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int i = 0; i < views.length; i++) {
            // In a shared row, zero width with equal weight splits the width evenly.
            LinearLayout.LayoutParams lp = shared
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                int gap = dp(8);
                if (shared) {
                    lp.leftMargin = gap;
                } else {
                    lp.topMargin = gap;
                }
            }
            row.addView(views[i], lp);
        }
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(10);
        row.setLayoutParams(rp);
        return row;
    }

    /** A collapsible section header: a tappable row that reveals its children. */
    View foldHeading(String title, String summary, int summaryColour, boolean open, BoolSink sink) {
        // The row does not change itself. A tap reports the opposite of open to the sink, and the
        // caller rebuilds with the new state, which picks the ▾ or ▸ arrow. The "fold:" tag prefix
        // keeps it apart from a setting with the same title.
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setTag("fold:" + title);
        row.addView(heading((open ? "▾ " : "▸ ") + title));
        if (summary != null && !summary.isEmpty()) {
            TextView value = label(summary, 13f, summaryColour);
            value.setGravity(Gravity.END);
            value.setPadding(dp(8), 0, 0, 0);
            // The summary takes the remaining width and is aligned to the end.
            row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        row.setFocusable(true);
        row.setOnClickListener(v -> sink.set(!open));
        return row;
    }

    /** A labelled on/off switch. */
    View toggle(String title, String summary, boolean on, BoolSink sink) {
        LinearLayout row = new LinearLayout(activity);
        row.setTag(title);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        row.setMinimumHeight(dp(48));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        // The row carries the title as its content description; the children would otherwise be
        // read out a second time.
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        text.addView(settingTitle(title));
        if (summary != null && !summary.isEmpty()) {
            text.addView(label(summary, 12f, muted));
        }
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // A one-element array lets the click lambda, the knob's onDraw and the accessibility
        // delegate share one mutable checked flag.
        boolean[] state = {on};
        // A small switch, painted to match the theme instead of the platform widget. The logical
        // checked state lives on the row, which reports Switch semantics to accessibility services.
        View knob = new View(activity) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                float w = getWidth(), h = getHeight();
                // The track's corner radius is half its height. The thumb's centre sits r from the
                // right edge when on and r from the left when off, with radius 0.78 r.
                float r = h / 2f;
                p.setColor(state[0] ? accentDark : 0xFF555A63);
                canvas.drawRoundRect(0, 0, w, h, r, r, p);
                p.setColor(state[0] ? accent : 0xFFD7DAE0);
                canvas.drawCircle(state[0] ? w - r : r, r, r * 0.78f, p);
            }
        };
        // Hidden from accessibility, because the row reports the checked state itself.
        knob.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(dp(52), dp(30));
        kp.leftMargin = dp(12);
        row.addView(knob, kp);
        row.setFocusable(true);
        // The summary is joined on a new line only when present.
        row.setContentDescription(
                summary == null || summary.isEmpty() ? title : title + "\n" + summary);
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Switch.class.getName());
                info.setCheckable(true);
                info.setChecked(state[0]);
            }

            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setClassName(Switch.class.getName());
                event.setChecked(state[0]);
            }
        });
        row.setOnClickListener(v -> {
            // The flag flips first so the sink, the repaint and the accessibility event all see
            // the new state.
            state[0] = !state[0];
            sink.set(state[0]);
            knob.invalidate();
            row.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        });
        return row;
    }

    /** A slider with a live value read-out. */
    View slider(String title, String summary, int min, int max, int step, int value, String unit, IntSink sink) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setTag(title);
        box.setPadding(0, dp(6), 0, dp(2));
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(settingTitle(title), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView readout = label(value + unit, 15f, accent);
        head.addView(readout);
        box.addView(head);
        if (summary != null && !summary.isEmpty()) {
            box.addView(label(summary, 12f, muted));
        }
        SeekBar bar = new SeekBar(activity);
        // Positions are counted in steps by integer division, with at least one. For min 10, max
        // 100, step 5 that gives 18. For min 0, max 10, step 3 it gives 3, so the top value is 9.
        int steps = Math.max(1, (max - min) / step);
        bar.setMax(steps);
        // Each key press moves one step.
        bar.setKeyProgressIncrement(1);
        // The start value is rounded to the nearest step and clamped. Value 37 with min 10 and
        // step 5 gives round(5.4) = 5. The listener is attached afterwards, so this sets no
        // readout.
        bar.setProgress(Math.max(0, Math.min(steps, Math.round((float) (value - min) / step))));
        bar.setProgressTintList(ColorStateList.valueOf(accent));
        bar.setThumbTintList(ColorStateList.valueOf(accent));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF555A63));
        bar.setMinimumHeight(dp(44));
        bar.setContentDescription(title);
        bar.setStateDescription(value + unit);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the position back to a value: progress 5 gives 10 + 5 × 5 = 35.
                int current = min + progress * step;
                readout.setText(current + unit);
                seekBar.setStateDescription(current + unit);
                // Readout and state description follow every change, but only user moves reach the
                // sink.
                if (fromUser) {
                    sink.set(current);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        bp.topMargin = dp(4);
        box.addView(bar, bp);
        return box;
    }

    /** A selectable choice with an optional summary, shown whole. */
    View choice(String title, String summary, boolean selected, boolean active, Runnable action) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setTag(title);
        box.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(12));
        shape.setColor(cell);
        // An accent stroke marks the selected choice.
        if (selected) {
            shape.setStroke(dp(2), accent);
        }
        box.setBackground(shape);
        box.addView(label(title, 15f, active ? text : muted));
        if (summary != null && !summary.isEmpty()) {
            box.addView(label(summary, 12f, muted));
        }
        // Inactive choices fade to 55% and show the title in muted colour.
        box.setAlpha(active ? 1f : 0.55f);
        // Without an action the box is neither focusable nor clickable.
        if (action != null) {
            box.setFocusable(true);
            box.setOnClickListener(v -> action.run());
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        box.setLayoutParams(lp);
        return box;
    }

    /** A determinate progress bar drawn in the theme's colours. */
    ProgressBar progress() {
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A range of 1000 lets callers report progress in tenths of a percent: setProgress(250)
        // fills a quarter.
        bar.setMax(1000);
        GradientDrawable track = new GradientDrawable();
        track.setColor(cell);
        track.setCornerRadius(dp(4));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(accent);
        fill.setCornerRadius(dp(4));
        // ClipDrawable reveals the fill from the start edge in proportion to its level, which
        // ProgressBar sets from progress.
        LayerDrawable layers = new LayerDrawable(new Drawable[] {track, new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)});
        // The ids let ProgressBar find the track and the layer it should clip.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        bar.setProgressDrawable(layers);
        bar.setIndeterminateTintList(ColorStateList.valueOf(accent));
        return bar;
    }

    /** A dialog builder in the Material alert dialog theme. */
    AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
    }

    AlertDialog show(AlertDialog.Builder builder) {
        // Dialog buttons exist only after show(), so they are recoloured afterwards; absent
        // buttons are null and skipped.
        AlertDialog dialog = builder.show();
        int[] ids = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int id : ids) {
            Button button = dialog.getButton(id);
            if (button != null) {
                button.setTextColor(accent);
            }
        }
        return dialog;
    }

    /** Enables or disables a control with a matching visual fade. */
    static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled controls fade to 42% opacity.
        view.setAlpha(enabled ? 1f : 0.42f);
    }

    /**
     * Receives the new on/off state from toggle(), or the requested open state from foldHeading().
     */
    interface BoolSink {
        void set(boolean value);
    }

    /**
     * Receives the value a user picks on a slider().
     */
    interface IntSink {
        void set(int value);
    }

    /**
     * A bundled backdrop image scaled to cover the window at any aspect, then tinted by the theme's
     * shade. Cropping is recomputed whenever the bounds change, so a resize needs no relayout.
     */
    static final class Backdrop extends Drawable {
        private final Bitmap image;
        private final int shade;
        private final Drawable fallback;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * The crop of the image in its own pixels. onBoundsChange sets it and draw reads it.
         */
        private final Rect source = new Rect();

        Backdrop(Bitmap image, int shade, Drawable fallback) {
            this.image = image;
            this.shade = shade;
            this.fallback = fallback;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            // The fallback gradient follows the same bounds, so it fills whatever the image leaves
            // uncovered.
            fallback.setBounds(bounds);
            int w = image.getWidth();
            int h = image.getHeight();
            // With empty bounds there is no aspect to match, so the whole image is used.
            if (bounds.width() <= 0 || bounds.height() <= 0) {
                source.set(0, 0, w, h);
                return;
            }
            // Compares aspect ratios by cross-multiplying in long, which avoids int overflow. A
            // 2000×1000 image on 1080×2400 bounds: 4,800,000 > 1,080,000, so take = 1000 × 1080 /
            // 2400 = 450 and the source runs from x 775 to 1225.
            if ((long) w * bounds.height() > (long) h * bounds.width()) {
                // Wider than the window: crop the sides, centred.
                int take = (int) ((long) h * bounds.width() / bounds.height());
                source.set((w - take) / 2, 0, (w - take) / 2 + take, h);
            } else {
                // The image is taller than the window, so a band of full width is taken from the
                // vertical centre.
                int take = (int) ((long) w * bounds.height() / bounds.width());
                source.set(0, (h - take) / 2, w, (h - take) / 2 + take);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // Order matters: gradient, then cropped image, then shade over both. drawColor fills
            // the canvas's current clip.
            fallback.draw(canvas);
            canvas.drawBitmap(image, source, getBounds(), paint);
            canvas.drawColor(shade);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter act only on the bitmap paint, not on the gradient or the
            // shade.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /** A theme-authored action button. */
    private final class ActionButton extends TextView {
        /**
         * 0 draws no effect, 1 an accent pulse, 2 the glow with sheen and particles. Left
         * non-private so attention() can set it.
         */
        int effect;
        private final int glow;
        private final int particles;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clip = new Path();
        private final LinearGradient sheen;
        private final Matrix shift = new Matrix();

        ActionButton(JSONObject theme) {
            super(activity);
            glow = colour(theme, "playGlow", playGlow);
            particles = colour(theme, "playParticles", playParticles);
            // The particle colour with its alpha stripped. The sheen fades from transparent to
            // alpha 0x28 and back across 80dp, and CLAMP keeps the area outside it transparent.
            int light = particles & 0x00FFFFFF;
            sheen = new LinearGradient(0, 0, dp(80), 0,
                    new int[] {light, 0x28000000 | light, light}, null, Shader.TileMode.CLAMP);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Rebuilt on every resize, so the effects stay clipped to the button's 14dp rounded
            // shape.
            clip.reset();
            clip.addRoundRect(0, 0, width, height, dp(14), dp(14), Path.Direction.CW);
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            // The redraw restarts the frame loop, which onDraw stops while the window lacks focus
            // or is hidden.
            invalidate();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Disabled buttons and effect 0 skip every effect and draw only the text.
            if (effect != 0 && isEnabled()) {
                // When the system disables animations, clock is fixed at 0.25 (wave 0.5) and no
                // further frame is scheduled, giving one still frame.
                boolean animated = ValueAnimator.areAnimatorsEnabled();
                boolean pulse = "pulse".equals(playEffect);
                // clock runs 0 to 1 with a period of 5.2 s for pulse and 3.6 s otherwise.
                float clock = animated
                        ? (SystemClock.uptimeMillis() % (pulse ? 5200 : 3600))
                        / (float) (pulse ? 5200 : 3600)
                        : 0.25f;
                // wave eases from 0 at clock 0 to 1 at clock 0.5 and back to 0.
                float wave = (float) (0.5 - Math.cos(2 * Math.PI * clock) * 0.5);
                float inset = dp(1);
                int save = canvas.save();
                canvas.clipPath(clip);
                paint.setColor(effect == 2 ? glow : accent);
                // Fill alpha ranges from 12 to 34 and stroke alpha from 45 to 130 out of 255. At
                // wave 0.5 they are 23 and 87.
                paint.setAlpha((int) (12 + 22 * wave));
                canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(14), dp(14), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setAlpha((int) (45 + 85 * wave));
                canvas.drawRoundRect(inset, inset, getWidth() - inset, getHeight() - inset,
                        dp(13), dp(13), paint);
                paint.setStyle(Paint.Style.FILL);
                if (effect == 2 && !pulse) {
                    // Slides the 80dp sheen from −80dp to width + 80dp over one cycle, so it
                    // enters and leaves fully off the button.
                    shift.setTranslate(-dp(80) + (getWidth() + dp(160)) * clock, 0);
                    sheen.setLocalMatrix(shift);
                    paint.setShader(sheen);
                    paint.setAlpha(255);
                    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                    paint.setShader(null);
                    paint.setColor(particles);
                    // Six particles with phases spread by 1/6. Each has a fixed x: i = 1 sits at
                    // 0.253 of the width, i = 5 at 0.08 + (0.865 mod 0.84) = 0.105. Each rises
                    // from 95% to 10% of the height, while size and alpha follow sin(π·phase), so
                    // it fades in and out at the ends.
                    for (int i = 0; i < 6; i++) {
                        float phase = (clock + i / 6f) % 1f;
                        float x = getWidth() * (0.08f + (i * 0.173f) % 0.84f);
                        float y = getHeight() * (0.95f - 0.85f * phase);
                        float size = dp(1.5f) * (float) Math.sin(Math.PI * phase);
                        paint.setAlpha((int) (190 * Math.sin(Math.PI * phase)));
                        canvas.drawCircle(x, y, size, paint);
                        // Even-indexed particles also get a cross twice their radius long on each
                        // side.
                        if (i % 2 == 0) {
                            paint.setStrokeWidth(dp(1));
                            canvas.drawLine(x - size * 2, y, x + size * 2, y, paint);
                            canvas.drawLine(x, y - size * 2, x, y + size * 2, paint);
                        }
                    }
                }
                // Removes the clip before the text is drawn.
                canvas.restoreToCount(save);
                // Schedules the next frame about every 33 ms (about 30 fps) only while animated,
                // focused, visible and shown. Otherwise the loop stops until a focus or visibility
                // change, or attention(), invalidates again.
                if (animated && hasWindowFocus() && getWindowVisibility() == View.VISIBLE && isShown()) {
                    postInvalidateDelayed(33);
                }
            }
            // Text is drawn last, so it sits above the glow, sheen and particles.
            super.onDraw(canvas);
        }
    }
}
