/*
 * Lets the user choose a distribution, install or mount its files, set its options and start it.
 * build() creates the whole view tree once: five pages with a fixed holder per section.
 * refresh(int...) then rebuilds only the sections it names, keeping focus by view tag. Slow work
 * runs through background(), whose results come back on the main-thread handler; startup waits for
 * both the stored-state read and the GPU scan, and launchWhenReady then runs any pending
 * auto-launch or play request. A picked archive is held in the pending fields until the user
 * chooses how to import it, and it survives configuration changes. Long jobs go to Work: the
 * watcher runnable polls Work.current for progress and calls finished() once the job ends while
 * the launcher is visible.
 */
package com.evlelia.port.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import io.avm.r7.s;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

/**
 * The launcher screen: choose a distribution, check and install its files, set its options and start it.
 */
public final class LauncherActivity extends Activity {
    /** Intent extra that keeps the launcher open instead of auto-launching. */
    static final String EXTRA_SHOW = "launcher.show";

    private static final String TAG = "Launcher";
    /**
     * Request codes. ASK_FOLDER and ASK_ZIP are also passed to Pickers.pick as the picker kind.
     * ASK_TARGET and ASK_DRIVER are only request codes, and ASK_PERMISSION is shared by every
     * permission and all-files request.
     */
    private static final int ASK_FOLDER = 1;
    private static final int ASK_ZIP = 2;
    private static final int ASK_TARGET = 3;
    private static final int ASK_PERMISSION = 4;
    private static final int ASK_DRIVER = 5;
    /**
     * A choice option with more than this many alternatives gets one dropdown row that opens
     * chooseOption. With the value 3, a four-way choice becomes a dialog and a three-way choice
     * stays as three inline rows.
     */
    static final int DROPDOWN_FROM = 3;
    /** Index of the diagnostics page. */
    private static final int PAGE_DIAGNOSTICS = 3;
    /**
     * Passed to startTextures as the format. It is negative, so it cannot collide with 0 (undo) or
     * the positive formats 1 and 2 that the convert buttons pass.
     */
    private static final int TEX_REMOVE_ORIGINALS = -1;
    /**
     * Used both as the polling interval for a running driver probe and as the delay before play()
     * retries while it waits for that probe.
     */
    private static final long PROBE_POLL_MS = 400;

    /** Page keys, as options name them in their page field. */
    private static final String[] PAGES = {"game", "display", "controls", "diagnostics", "about"};
    /**
     * Text ids of the page titles, index-aligned with PAGES, so PAGE_TITLES[i] heads the page
     * whose key is PAGES[i].
     */
    private static final int[] PAGE_TITLES = {177, 178, 179, 180, 181};

    /** True while the launcher is in the foreground; a finished job is only handled then. */
    static volatile boolean visible;

    /**
     * Bound to the main looper. Every background result, the watcher and probeWatch run here, so
     * the UI fields are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Loaded in onCreate. selected is also set there, before any section reads it, and only
     * changes through a card click, the locate button, play() or the adoption of a stored choice.
     */
    private Spec spec;
    private Spec.Distribution selected;
    private PortHooks hooks;
    /** The section that shows the busy note. */
    private int busySection = 5;
    /**
     * Null until onCreate builds it; onResume and refresh return early while it is null.
     */
    private Ui ui;
    /**
     * Source of the pending archive: a file path when the picker returned one, otherwise the
     * content URI. unpack records them for recovery and for the delete offer.
     */
    private File pendingFile;
    private Uri pendingUri;

    /** Startup requests wait until the stored state has been read. */
    private boolean initializing = true;
    /**
     * Both startup requests are cleared by any touch in onUserInteraction, and launchWhenReady
     * consumes them at most once.
     */
    private boolean autoLaunchPending;
    private boolean playRequestedPending;
    /**
     * Both arrays are index-aligned with PAGES. pages holds each page column; optionPages holds
     * the holder for option sections inside that page.
     */
    private final LinearLayout[] pages = new LinearLayout[PAGES.length];
    private final LinearLayout[] optionPages = new LinearLayout[PAGES.length];
    /**
     * Shape string from the last nav rebuild, such as "1:11001". refreshNav skips the rebuild
     * while the shape is unchanged, and showPage clears it to force one.
     */
    private String navShown = "";
    private LinearLayout playBox, nav;
    /**
     * Holds the API 33+ back callback so onDestroy can unregister the same instance; it stays null
     * on older releases.
     */
    private Object backCallback;
    /**
     * Set together by readArchive. The launcher owns pendingZip until unpack or mount hands it to
     * a job, or dropPending closes it.
     */
    private List<Install.ArchivePart> pendingPlan;
    private Zip pendingZip;
    /** Set when the pending archive came from the instance before a configuration change. */
    private boolean askAgain;
    /**
     * Text of the current busy note, or null; idle() requires null, so a busy note disables the
     * action buttons.
     */
    private String busy;

    // Each section owns a stable container; a change rebuilds only that container, so focus and scroll position survive.
    private LinearLayout distributions, files, update, renderer, space, texturesBox, permissions;
    /**
     * Holder on the About page; refreshAbout clears and rebuilds it.
     */
    private LinearLayout about;
    /**
     * Created lazily per section id and kept across rebuilds. attach() moves them into each newly
     * built card, so a note outlives the card it was shown in.
     */
    private final Map<Integer, TextView> notes = new HashMap<>();
    private final Map<Integer, LinearLayout> notices = new HashMap<>();
    private ScrollView pageScroll;
    /**
     * The progress view is not added to any page in build(); section() attaches it under the card
     * whose section owns the running job.
     */
    private LinearLayout work;
    private TextView workStop;
    private TextView workTitle, workText;
    private ProgressBar workBar;
    /**
     * Reposts itself every 250 ms while the current job runs. When it sees the job finished while
     * the launcher is hidden, it stops, and onResume posts it again so finished() runs once the
     * user is back.
     */
    private final Runnable watcher = new Runnable() {
        @Override
        public void run() {
            // Work.current is read once, so the whole pass works on one job even if the field
            // changes meanwhile.
            Work.Job job = Work.current;
            if (job == null) {
                work.setVisibility(View.GONE);
                return;
            }
            work.setVisibility(job.finished ? View.GONE : View.VISIBLE);
            if (!job.finished) {
                workTitle.setText(job.title.toUpperCase(Locale.getDefault()));
                // A job with no known total, zero or less, gets an indeterminate bar instead of a
                // stuck one at zero.
                workBar.setIndeterminate(job.total <= 0);
                workBar.setProgress(job.permille());
                String text = job.progressText(LauncherActivity.this);
                // For example, a progress text of "40%" and a file of "data/a.pak" show as "40% ·
                // data/a.pak".
                workText.setText(job.file.isEmpty() ? text : text + " \u00b7 " + job.file);
                // The stop button stays disabled once a stop was requested, so askStop is not
                // offered twice.
                Ui.enable(workStop, !job.cancelled);
                handler.postDelayed(this, 250);
            } else if (visible) {
                finished(job);
            }
        }
    };

    private Spec.Distribution pendingPlay;
    private String textureSource;
    /**
     * Volatile because it is read into the diagnostics report and written on the main thread. It
     * is persisted in note() and kept in the saved instance bundle.
     */
    private volatile String lastError = "";
    /**
     * Stays null until the Gpu.get background call returns. Renderer choice, texture section and
     * play wait for it whenever needsGpu holds.
     */
    private Gpu gpu;
    /**
     * Created lazily by reflection from spec.textureBackend in refreshTextures and reused after
     * that.
     */
    private TextureBackend textures;
    private TextureBackend.Scan textureScan;
    /**
     * True from the start of a scan until textureScanFinished accepts its result or runJob
     * discards it; it keeps refreshTextures from starting a second scan.
     */
    private boolean textureScanning;
    /**
     * Incremented by each started job. A scan captures the value at start, and textureScanFinished
     * drops the result if a job has run since.
     */
    private long textureEpoch;
    /** Whether the texture section is unfolded. */
    private boolean texturesExpanded;
    /**
     * Job waiting for the notification permission answer; onRequestPermissionsResult runs it
     * whatever the answer.
     */
    private Work.Job pendingJob;
    /**
     * Polls a running driver probe. Each pass refreshes the renderer, textures and distributions,
     * because their choices depend on the probe, and reposts while the probe still runs.
     */
    private final Runnable probeWatch = new Runnable() {
        @Override
        public void run() {
            // Read before the refreshes, so the pass that first sees the probe stopped still
            // refreshes once with the final results and then stops.
            boolean running = Probe.running(LauncherActivity.this);
            refreshRenderer();
            refreshTextures(idle());
            refreshDistributions(idle());
            if (running) {
                handler.postDelayed(this, PROBE_POLL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        s.g(this);
        spec = Spec.get(this);
        hooks = PortHooks.of(this);
        // The distribution named by the intent wins over the last-played one.
        String last = State.get(this, "choices", "last", "");
        // The stored last error is the starting value; a saved instance bundle overrides it
        // further down.
        lastError = State.get(this, "choices", "lastError", "");
        String requested = getIntent().getStringExtra("launcher.distribution");
        // When the requested or stored id matches no distribution, the spec's first distribution
        // is used. spec.distributions must therefore hold at least one entry.
        selected = spec.distribution(requested != null ? requested : last);
        if (selected == null) {
            selected = spec.distributions.get(0);
        }
        // A recreated Activity must not launch again.
        autoLaunchPending = bundle == null && Work.current == null;
        // A play request from the intent only counts on a fresh start, so a rotation cannot launch
        // the game again.
        playRequestedPending = bundle == null && getIntent().getBooleanExtra("launcher.play", false);

        // ui must exist before build() and before the bundle restore below.
        ui = new Ui(this);
        if (bundle != null) {
            texturesExpanded = bundle.getBoolean("texturesExpanded");
            // The stored page index is clamped into range: 9 becomes 4 and -2 becomes 0.
            page = Math.max(0, Math.min(PAGES.length - 1, bundle.getInt("page", 0)));
            lastError = bundle.getString("lastError", lastError);
        }
        // build() reads the restored page field, so a recreated launcher reopens on the same page.
        build();
        // The array order matches onRetainNonConfigurationInstance: zip, plan, uri, file.
        Object[] kept = (Object[]) getLastNonConfigurationInstance();
        if (kept != null) {
            pendingZip = (Zip) kept[0];
            @SuppressWarnings("unchecked") List<Install.ArchivePart> plan = (List<Install.ArchivePart>) kept[1];
            pendingPlan = plan;
            pendingUri = (Uri) kept[2];
            pendingFile = (File) kept[3];
            // onResume shows the import dialog again for this retained archive.
            askAgain = true;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // Back finishes the launcher directly; the callback is kept so onDestroy can
            // unregister it.
            OnBackInvokedCallback callback = this::finish;
            backCallback = callback;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        }
        Work.WorkService.channel(this);
        // Placeholder note until the stored state has been read.
        note(5, Texts.t(this, 88), false);
        // Identity snapshot of the selection. If the user picks another card while the state is
        // read, selected differs and the stored choice is not adopted over the user's pick.
        Spec.Distribution startedFor = selected;
        background(() -> {
            Launch.migrate(this, hooks);
            // Recovery is skipped while Work reports busy, and recovered is then false.
            return !Work.busy() && recover();
        }, recovered -> {
            // Cleared first, so idle() and launchWhenReady can go ahead in the steps below.
            initializing = false;
            // Adopt a selection stored meanwhile, unless the intent chose one.
            if (selected == startedFor && requested == null) {
                Spec.Distribution now = spec.distribution(State.get(this, "choices", "last", ""));
                if (now != null) {
                    selected = now;
                }
            }
            // A null text hides the placeholder note when nothing was recovered.
            note(5, recovered ? Texts.t(this, 33) : null, false);
            // A true result means the Activity is finishing, so the sections are not rebuilt.
            if (!launchWhenReady()) {
                refresh();
            }
        }, error -> {
            initializing = false;
            // A failed startup read cancels both pending launch requests, so nothing starts on
            // unknown state.
            playRequestedPending = false;
            autoLaunchPending = false;
            note(5, Texts.failure(this, Failure.of(error)), true);
            refresh();
        });
        // Runs in parallel with the state read, and either may finish first. Each result calls
        // launchWhenReady, which waits until both are in.
        background(() -> Gpu.get(this), result -> {
            gpu = result;
            if (!launchWhenReady()) {
                // Only the sections that depend on the GPU are rebuilt: distributions (0),
                // renderer (59) and textures (98).
                refresh(0, 59, 98);
            }
        }, null);
        checkDrivers();
        if (Updates.due(this)) {
            // An automatic check is not manual, so it adds no note unless it finds an update
            // offer.
            checkUpdates(false);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch means the user is using the screen, so neither startup launch nor play may
        // take over.
        playRequestedPending = false;
        autoLaunchPending = false;
    }

    /**
     * Runs a pending auto-launch or play request once startup has what it needs. Returns whether the Activity is
     * finishing.
     */
    private boolean launchWhenReady() {
        // Reads as initializing || (gpu == null && needsGpu(selected)). For example, a
        // distribution with one non-Vulkan renderer does not wait for the GPU scan.
        if (initializing || gpu == null && needsGpu(selected)) {
            return false;
        }
        boolean wanted = autoLaunchPending;
        // Cleared before autoLaunch runs, so the attempt happens at most once even when it
        // declines.
        autoLaunchPending = false;
        if (wanted && autoLaunch()) {
            return true;
        }
        if (playRequestedPending) {
            playRequestedPending = false;
            playRequested();
        }
        // playRequested may have finished the Activity; the caller then skips its refresh.
        return isFinishing();
    }

    private boolean idle() {
        // False during the startup read, while a busy note is shown or while Work runs a job.
        // Action buttons and recovery actions use this to stay disabled.
        return !initializing && busy == null && !Work.busy();
    }

    /** True when the renderer choice depends on the GPU scan. */
    private boolean needsGpu(Spec.Distribution distribution) {
        // Examples: two renderers give true; a single Vulkan-kind renderer gives true; a single GL
        // renderer or no renderer gives false.
        return distribution.renderers.size() > 1
            || distribution.renderers.size() == 1 && spec.mode(distribution.renderers.get(0)).vulkanKind();
    }

    private void playRequested() {
        if (isFinishing() || isDestroyed() || busy != null || Work.busy()) {
            return;
        }
        // A running game is brought back instead of being started twice, and the launcher closes.
        if (Launch.running(this, selected)) {
            Launch.resume(this, selected);
            finish();
        } else if (Launch.present(this, selected) && ready(selected)) {
            play(selected);
        }
    }

    /**
     * Starts the game directly when the last launch of this build reached the game and the files are still ready.
     * A running game is resumed instead.
     */
    private boolean autoLaunch() {
        // No auto-launch when the spec disables it, when the intent asks to show the launcher, or
        // while a job runs.
        if (!spec.autoLaunch || getIntent().getBooleanExtra(EXTRA_SHOW, false) || Work.busy()) {
            return false;
        }
        if (Launch.running(this, selected)) {
            Launch.resume(this, selected);
            finish();
            return true;
        }
        // The per-distribution launch record: "reached" must be "1" and "build" must equal the
        // current build. A record left by another build therefore does not auto-start.
        Properties launch = State.read(this, State.launch(selected.id));
        if (!"1".equals(launch.getProperty("reached")) || !Launch.build(this).equals(launch.getProperty("build"))
            || !ready(selected) || needsAllFiles() && !Storage.allFiles(this)) {
            return false;
        }
        try {
            Launch.start(this, selected, effectiveRenderer(selected), hooks);
        } catch (ActivityNotFoundException missing) {
            return false;
        }
        finish();
        return true;
    }

    private String effectiveRenderer(Spec.Distribution distribution) {
        // No renderers gives null. A single non-Vulkan renderer is returned without the GPU.
        // Otherwise the result stays null until the GPU is known.
        if (distribution.renderers.isEmpty()) {
            return null;
        }
        if (!needsGpu(distribution)) {
            return distribution.renderers.get(0);
        }
        if (gpu == null) {
            return null;
        }
        // Statuses depend on converted textures too, so a texture conversion can change which
        // renderer is usable.
        List<Renderers.Status> modes = Renderers.evaluate(this, spec, distribution, gpu, convertedTextures());
        String selectedId = Renderers.explicitChoice(this, spec, distribution, hooks);
        // The final flag tells Renderers whether the user chose explicitly, as opposed to falling
        // back to the spec default.
        return Renderers.effective(spec.defaultMode, modes, selectedId != null ? selectedId : spec.defaultMode,
            selectedId != null);
    }

    private List<String> extraMissing(Spec.Distribution distribution, Spec.Part part) {
        // A mounted part is checked through its archive index, so hooks are not asked about its
        // folder.
        if (!Install.mount(this, distribution, part).isEmpty()) {
            return new ArrayList<>();
        }
        try {
            File folder = Install.folder(this, spec, distribution, part);
            List<String> missing = hooks.missing(this, distribution.id, part.id, folder);
            // A null list from the hooks counts as nothing missing.
            return missing == null ? new ArrayList<>() : missing;
        } catch (RuntimeException failed) {
            // A failing hook is logged and treated as nothing missing, so a faulty hook cannot
            // block the game.
            Log.w(TAG, "hooks missing: " + failed);
            return new ArrayList<>();
        }
    }

    private boolean ready(Spec.Distribution distribution) {
        // Install's own check comes first; the hooks are consulted per part only when it passes.
        if (!Install.ready(this, spec, distribution)) {
            return false;
        }
        for (Spec.Part part : distribution.parts) {
            if (!extraMissing(distribution, part).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** All gaps named so the user knows what to copy, not just that something is. */
    private List<String> missing(Spec.Distribution distribution, Spec.Part part) {
        List<String> names = new ArrayList<>(Install.missing(
            part, Install.folder(this, spec, distribution, part)));
        // Hook gaps are added only when Install reports none, so the basic file list is shown
        // first and the hooks' extra list after.
        if (names.isEmpty()) {
            names.addAll(extraMissing(distribution, part));
        }
        return names;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume can run before onCreate has built the UI, for example when onCreate threw; the
        // guard keeps the steps below from touching null views.
        if (ui == null) {
            return;
        }
        visible = true;
        // A target pick's result arrives before onResume, so an archive still pending here was
        // waiting in the import dialog, which the old instance took with it.
        if (askAgain && pendingPlan != null) {
            askImport();
        }
        // Reset even when no dialog was shown, so only the first resume after a configuration
        // change asks again.
        askAgain = false;
        // Dropped on every resume, so files changed while the user was away are scanned again.
        textureScan = null;
        refresh();
        if (Work.current != null) {
            // Removed first, so the watcher never runs as two parallel chains.
            handler.removeCallbacks(watcher);
            handler.post(watcher);
        }
        checkDrivers();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused && ui != null) {
            checkDrivers();
        }
    }

    private void checkDrivers() {
        // The probe is started on every resume and focus gain, and probeWatch runs only while the
        // probe reports itself running.
        Probe.start(this, spec);
        if (Probe.running(this)) {
            // Removed before posting, so repeated calls keep a single polling chain.
            handler.removeCallbacks(probeWatch);
            handler.postDelayed(probeWatch, PROBE_POLL_MS);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super, so a job finishing during the pause is left for the next onResume.
        visible = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the fold state, page and last error go into the bundle; the selection is read from
        // stored state again.
        bundle.putBoolean("texturesExpanded", texturesExpanded);
        bundle.putInt("page", page);
        bundle.putString("lastError", lastError);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The recreated instance takes the pending archive on, so onDestroy leaves it open.
        return pendingZip == null ? null : new Object[] {pendingZip, pendingPlan, pendingUri, pendingFile};
    }

    @Override
    protected void onDestroy() {
        // Both chains would otherwise keep posting and touching views of a destroyed Activity.
        handler.removeCallbacks(watcher);
        handler.removeCallbacks(probeWatch);
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) backCallback);
        }
        // A pending archive only survives configuration changes.
        if (!isChangingConfigurations()) {
            dropPending();
        }
        super.onDestroy();
    }

    /** The whole screen is built once; sections fill their own containers. */
    private void build() {
        // The root FrameLayout holds either the two-pane split or the single scroll view.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(ui.backdrop());

        // Decides the layout once: a sidebar with navigation and play on wide screens, or
        // everything in one scrolling column on phones.
        boolean wide = ui.wide();
        for (int pageId = 0; pageId < PAGES.length; pageId++) {
            LinearLayout page = column();
            // Every page starts with its heading in the title face.
            TextView title = ui.label(Texts.t(this, PAGE_TITLES[pageId]), 24, ui.text);
            title.setTypeface(ui.titleFont);
            title.setPadding(ui.dp(4), ui.dp(4), 0, 0);
            page.addView(title);
            pages[pageId] = page;
        }
        LinearLayout game = pages[0];
        LinearLayout display = pages[1];
        LinearLayout about = pages[PAGES.length - 1];

        // The holders are added in this order, so the game page reads: update, permissions,
        // distributions, files, textures, space, then options added in the loop below.
        update = holder(game);
        permissions = holder(game);
        // Progress of the running job; section() moves it under the section that owns the job.
        work = column();
        workTitle = ui.heading("");
        work.addView(workTitle);
        workBar = ui.progress();
        work.addView(workBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(8)));
        workText = ui.label("", 13, ui.text);
        work.addView(workText);
        workStop = ui.button(Texts.t(this, 25), Ui.SECONDARY, this::askStop);
        work.addView(ui.buttons(workStop));
        // Hidden until section() attaches the view to a section with an active job.
        work.setVisibility(View.GONE);
        distributions = holder(game);
        files = holder(game);
        texturesBox = holder(game);
        space = holder(game);
        // Display holds the renderer choice, then every page gets its option section; About keeps project information.
        renderer = holder(display);
        for (int pageId = 0; pageId < PAGES.length; pageId++) {
            optionPages[pageId] = holder(pages[pageId]);
        }
        // The local variable named about shadows the field, hence the explicit this.
        this.about = holder(about);

        nav = new LinearLayout(this);
        // Vertical in the sidebar, horizontal in the phone's swipeable strip.
        nav.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        playBox = column();

        LinearLayout column = new LinearLayout(this) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Capped width on wide screens, centered by its layout gravity.
                int maxWidth = ui.dp(900);
                // For example, a width of 1200 dp is measured as exactly 900 dp, and a width of
                // 600 dp passes through unchanged.
                int width = MeasureSpec.getSize(widthSpec);
                super.onMeasure(width > maxWidth
                    ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY) : widthSpec, heightSpec);
            }
        };
        column.setOrientation(LinearLayout.VERTICAL);
        // Wide screens: header, navigation and play live in the sidebar. Phone: they scroll with the page.
        column.setPadding(ui.dp(wide ? 20 : 16), ui.dp(12), ui.dp(wide ? 20 : 16), ui.dp(24));
        // On phones the header, play button and navigation sit at the top of the scrolling column,
        // above the pages.
        if (!wide) {
            column.addView(header());
            LinearLayout.LayoutParams playParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            playParams.topMargin = ui.dp(12);
            column.addView(playBox, playParams);
            HorizontalScrollView navScroll = new HorizontalScrollView(this);
            navScroll.setHorizontalScrollBarEnabled(false);
            navScroll.addView(nav);
            LinearLayout.LayoutParams navParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            navParams.topMargin = ui.dp(12);
            column.addView(navScroll, navParams);
        }
        // Every page is added; showPage keeps exactly one of them visible.
        for (LinearLayout page : pages) {
            column.addView(page, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        pageScroll = new ScrollView(this);
        // fillViewport lets a short page stretch to the full height.
        pageScroll.setFillViewport(true);
        pageScroll.addView(column, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        if (wide) {
            LinearLayout split = new LinearLayout(this);
            split.setPadding(ui.dp(16), ui.dp(12), 0, ui.dp(12));
            // The sidebar has a fixed width of 240 dp; the page scroll takes all remaining width
            // through weight 1.
            split.addView(sidebar(), new LinearLayout.LayoutParams(ui.dp(240), ViewGroup.LayoutParams.MATCH_PARENT));
            split.addView(pageScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            root.addView(split, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            root.addView(pageScroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Called after the page views and pageScroll exist, so the restored page is shown and the
        // nav is built.
        showPage(page);
        setContentView(root);
        ui.edgeToEdge(root);
    }

    /** Wide screens: identity and navigation always visible — the page stays short. */
    private View sidebar() {
        // Used only in the wide layout; it receives the same nav and playBox views that the phone
        // layout puts in the column.
        LinearLayout side = column();
        side.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        GradientDrawable sidebarBackground = new GradientDrawable();
        sidebarBackground.setColor(ui.card);
        sidebarBackground.setCornerRadius(ui.dp(16));
        sidebarBackground.setStroke(ui.dp(1), ui.cardStroke);
        side.setBackground(sidebarBackground);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        titleRow.addView(icon, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        LinearLayout names = column();
        names.setPadding(ui.dp(10), 0, 0, 0);
        TextView title = ui.label(Texts.of(this, spec.title), 18, ui.text);
        title.setTypeface(ui.titleFont);
        names.addView(title);
        names.addView(ui.label(Texts.fmt(this, 81, Updates.installedName(this)), 11, ui.accent));
        titleRow.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        side.addView(titleRow);

        // Height 0 with weight 1 lets the nav take the space left between the title row and play.
        ScrollView navScroll = new ScrollView(this);
        navScroll.setVerticalScrollBarEnabled(false);
        navScroll.addView(nav, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        navParams.topMargin = ui.dp(10);
        side.addView(navScroll, navParams);

        // Play sits outside the scroll area, so a long navigation never pushes it out of sight.
        side.addView(playBox, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return side;
    }

    /**
     * Index of the shown page, restored from the bundle before build() and saved in
     * onSaveInstanceState.
     */
    private int page;

    /** One page at a time, each entered at its top. */
    private void showPage(int id) {
        page = id;
        for (int index = 0; index < pages.length; index++) {
            pages[index].setVisibility(index == id ? View.VISIBLE : View.GONE);
        }
        if (pageScroll != null) {
            // Null only while build() is still assembling the views.
            pageScroll.scrollTo(0, 0);
        }
        // Clearing the shape forces refreshNav to restyle the entries for the new current page.
        navShown = "";
        refreshNav();
    }

    /** The first and last pages always show; the others only when one of their sections has content. */
    private boolean pageHasContent(int id) {
        if (id == 0 || id == PAGES.length - 1) {
            return true;
        }
        LinearLayout page = pages[id];
        // Starts at 1 to skip the page heading. For example, a display page whose renderer and
        // option holders are both empty has no content and is left out of the nav.
        for (int index = 1; index < page.getChildCount(); index++) {
            View child = page.getChildAt(index);
            if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private void refreshNav() {
        if (nav == null) {
            return;
        }
        // The shape is the current page and one flag per page. For example, "1:11001" means the
        // display page is shown and pages 0, 1 and 4 have content.
        StringBuilder shape = new StringBuilder().append(page).append(':');
        for (int index = 0; index < PAGES.length; index++) {
            shape.append(pageHasContent(index) ? '1' : '0');
        }
        if (shape.toString().equals(navShown)) {
            return;
        }
        navShown = shape.toString();
        // A current page that lost its content falls back to the game page. showPage clears
        // navShown and calls back here, and page 0 always has content, so the second pass builds
        // the nav.
        if (page != 0 && !pageHasContent(page)) {
            showPage(0);
            return;
        }
        boolean wide = ui.wide();
        nav.removeAllViews();
        for (int index = 0; index < PAGES.length; index++) {
            if (!pageHasContent(index)) {
                continue;
            }
            TextView entry = ui.label(Texts.t(this, PAGE_TITLES[index]), wide ? 16 : 15,
                index == page ? ui.text : ui.muted);
            entry.setTypeface(index == page ? ui.bold : ui.regular);
            entry.setGravity(Gravity.CENTER_VERTICAL);
            entry.setMinHeight(ui.dp(44));
            entry.setPadding(ui.dp(14), 0, ui.dp(14), 0);
            // Each entry carries a stable tag naming its page, so it can be found again after a
            // rebuild.
            entry.setTag("page:" + PAGES[index]);
            GradientDrawable cell = new GradientDrawable();
            cell.setCornerRadius(ui.dp(12));
            cell.setColor(index == page ? ui.cell : 0x00000000);
            if (index == page) {
                cell.setStroke(ui.dp(2), ui.accent);
            }
            GradientDrawable mask = new GradientDrawable();
            mask.setCornerRadius(ui.dp(12));
            mask.setColor(0xFFFFFFFF);
            // The white mask limits the ripple to the rounded cell; the non-current cell itself is
            // transparent.
            entry.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), cell, mask));
            entry.setFocusable(true);
            // Copied into a final local for the lambda. Clicking the current page does nothing, so
            // it is not scrolled back to the top.
            final int target = index;
            entry.setOnClickListener(view -> {
                if (target != page) {
                    showPage(target);
                }
            });
            LinearLayout.LayoutParams params = wide
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The spacing goes only between entries: a top margin in the vertical nav, a left
            // margin in the horizontal one.
            if (nav.getChildCount() > 0) {
                if (wide) params.topMargin = ui.dp(4);
                else params.leftMargin = ui.dp(6);
            }
            nav.addView(entry, params);
        }
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** A permanent slot in the page, so sections keep their place no matter which one updates. */
    private LinearLayout holder(LinearLayout parent) {
        LinearLayout holder = column();
        parent.addView(holder, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return holder;
    }

    /** The section's own note label; a live region so the text is announced where it appears. */
    private TextView message(int sectionId) {
        // Created once per section and hidden until note() sets a text.
        TextView view = notes.get(sectionId);
        if (view == null) {
            view = ui.label("", 14, ui.accent);
            view.setVisibility(View.GONE);
            view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            notes.put(sectionId, view);
        }
        return view;
    }

    /** Moves a view under another layout, detaching it from its current parent first. */
    private static void attach(LinearLayout parent, View child) {
        // A view may belong to only one parent; the old card from a previous rebuild would
        // otherwise still hold it.
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        parent.addView(child);
    }

    /** A section's note with the recovery buttons that go with it. */
    private LinearLayout notice(int sectionId) {
        // The message is child 0; note() adds recovery buttons after it and removes everything
        // from child 1 onward.
        LinearLayout holder = notices.get(sectionId);
        if (holder == null) {
            holder = column();
            holder.addView(message(sectionId));
            notices.put(sectionId, holder);
        }
        return holder;
    }

    /** One line on the texture state of the current source, for the section and the diagnostics report. */
    private String textureState() {
        // Gives the pending text while no result exists, while a scan runs, or while the result
        // belongs to another source key.
        if (textureScan == null || textureScanning || !textureSourceKey().equals(textureSource)) {
            return Texts.t(this, 88);
        }
        if (textureScan.failure != null) {
            return Texts.t(this, 170);
        }
        // converted 0 means no conversion, 2 names ASTC and any other nonzero value ETC2, matching
        // the formats 2 and 1 that startTextures receives.
        return textureScan.converted == 0
            ? Texts.t(this, 168)
            : Texts.fmt(this, 169, textureScan.converted == 2 ? "ASTC" : "ETC2");
    }

    /** Adds a titled card for a section and returns the container for its rows. */
    private LinearLayout section(LinearLayout parent, int titleId) {
        LinearLayout panel = ui.card(parent);
        // Only the texture section (98) folds; every other section is always open.
        boolean foldable = titleId == 98;
        boolean open = !foldable || texturesExpanded;
        if (foldable) {
            Boolean dxt = dxtSupport();
            // Badge and color follow dxtSupport: null for unknown, true for supported, false for a
            // warning.
            String badge = Texts.t(this, dxt == null ? 167
                : dxt ? 165 : 166);
            panel.addView(ui.foldHeading(Texts.t(this, titleId), badge,
                dxt == null ? ui.muted : dxt ? ui.good : Ui.WARNING, open, expanded -> {
                    // The fold state is stored and only this section is rebuilt, so focus
                    // elsewhere is kept.
                    texturesExpanded = expanded;
                    refresh(titleId);
                }));
        } else {
            panel.addView(ui.heading(Texts.t(this, titleId)));
        }
        // The texture section states its scan result under the heading.
        if (titleId == 98) {
            panel.addView(ui.label(textureState(), 13, ui.muted));
        }
        LinearLayout contents = column();
        // A running job of this section replaces its rows with the progress view.
        Work.Job current = Work.current;
        boolean active = current != null && !current.finished && current.section == titleId;
        // Reads as (foldable && !open) || active || (busy != null && busySection == titleId). The
        // rows hide when folded, while this section's job runs, or while this section holds the
        // busy note.
        contents.setVisibility(foldable && !open || active || busy != null && busySection == titleId
            ? View.GONE : View.VISIBLE);
        panel.addView(contents);
        // The same notice moves into the new card on every rebuild, so an error and its buttons
        // stay visible.
        attach(panel, notice(titleId));
        if (active) {
            // The shared progress view moves under the card of the running job and replaces its
            // hidden rows.
            attach(panel, work);
            work.setVisibility(View.VISIBLE);
        }
        return contents;
    }

    /**
     * Whether the chosen renderer can use DXT textures: for a Vulkan mode from the driver probe, otherwise from the GL
     * scan. Null while unknown.
     */
    private Boolean dxtSupport() {
        // Unknown until the GPU scan has returned.
        if (gpu == null) {
            return null;
        }
        Spec.Mode mode = spec.mode(effectiveRenderer(selected));
        if (mode == null || !mode.vulkanKind()) {
            // Without a Vulkan renderer the GL answer is used, and it counts as unknown until the
            // scan probed it.
            return gpu.probed ? gpu.s3tc : null;
        }
        Map<String, String> answers = Probe.report(this);
        // The probe report is keyed per driver, for example "stock.bc". Only the exact answer
        // "111" counts as support, any other answer gives false and a missing one null.
        String answer = answers == null ? null : answers.get(("turnip".equals(mode.kind) ? "turnip" : "stock") + ".bc");
        return answer == null ? null : "111".equals(answer);
    }

    /** Icon, title, optional subtitle and the version line. */
    private View header() {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);

        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        header.addView(icon, new LinearLayout.LayoutParams(ui.dp(60), ui.dp(60)));
        LinearLayout titles = column();

        titles.setPadding(ui.dp(14), 0, 0, 0);
        TextView name = ui.label(Texts.of(this, spec.title), 25, ui.text);
        name.setTypeface(ui.titleFont);
        titles.addView(name);
        String subtitle = Texts.of(this, spec.subtitle);
        // An empty subtitle adds no line, so the header does not get a blank row.
        if (!subtitle.isEmpty()) {
            titles.addView(ui.label(subtitle, 14, ui.muted));
        }
        titles.addView(ui.label(versionLine(), 12, ui.accent));
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return header;
    }

    private String versionLine() {
        StringBuilder line = new StringBuilder();
        // The installed version name comes first; the commit is appended after a middle dot when
        // the build records one.
        line.append(Texts.fmt(this, 81, Updates.installedName(this)));
        // The commit the build came from, when known.
        String commit = spec.buildText("commit");
        if (!commit.isEmpty()) {
            line.append(" \u00b7 ").append(Texts.fmt(this, 124, commit));
        }
        return line.toString();
    }


    /** Full rebuild, for changes that can alter every section. */
    private void refresh() {
        // Lists every section id that group() maps, with permissions first so the permission cards
        // are current before the distribution cards are built.
        refresh(40, 0, 5, 59, 72, 98, 74, 90, 80);
    }

    /** The container holding a section's rows. */
    private LinearLayout group(int sectionId) {
        // 80 and any unknown id map to the About holder.
        switch (sectionId) {
        case 0: return distributions;
        case 5: return files;
        case 40: return permissions;
        case 59: return renderer;
        // Option focus is only restored on the current page, because only that page's holder is
        // searched.
        case 72: return optionPages[page];
        case 74: return space;
        case 90: return update;
        case 98: return texturesBox;
        default: return about;
        }
    }

    /** Rebuilds only the named sections; everything else stays exactly as it is. */
    private void refresh(int... sections) {
        if (ui == null) {
            return;
        }
        // Computed once, so all sections in one call agree on whether actions are enabled.
        boolean enabled = idle();
        for (int sectionId : sections) {
            // Keep the keyboard or accessibility focus on the same widget.
            View focused = group(sectionId).findFocus();
            // The rebuild replaces the views, so focus is found again by tag; a widget without a
            // tag loses focus.
            Object focusedTag = focused == null ? null : focused.getTag();
            switch (sectionId) {
            case 0: refreshDistributions(enabled); break;
            case 5: refreshFiles(enabled); break;
            case 40: refreshPermissions(); break;
            case 59: refreshRenderer(); break;
            case 72: refreshOptions(); break;
            case 74: refreshSpace(enabled); break;
            case 80: refreshAbout(); break;
            case 90: refreshUpdate(); break;
            case 98: refreshTextures(enabled); break;
            default: break;
            }
            if (focusedTag != null) {
                View refocused = group(sectionId).findViewWithTag(focusedTag);
                if (refocused != null) {
                    refocused.requestFocus();
                }
            }
        }
        // The nav is refreshed last, because the rebuilt sections may have gained or lost content.
        refreshNav();
    }

    /** A message belongs to one section and appears in that section's flow spot. */
    private void note(String text, boolean error) {
        // Notes without a section go to the files section (5).
        note(5, text, error);
    }

    private void note(int sectionId, String text, boolean error) {
        TextView view = message(sectionId);
        // "same" compares text and color: a null text counts as same when the note is already
        // hidden. An unchanged note skips the button rebuild below.
        boolean same = (text == null ? view.getVisibility() == View.GONE : text.contentEquals(view.getText()))
            && view.getCurrentTextColor() == (error ? ui.error : ui.accent);
        // Visibility, text and color are set even when unchanged, which keeps the view consistent
        // with the arguments.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        view.setText(text);
        view.setTextColor(error ? ui.error : ui.accent);
        LinearLayout node = notice(sectionId);
        if (same) {
            // An unchanged note keeps its buttons.
            return;
        }
        // Removes the old recovery buttons but keeps the message at child 0.
        while (node.getChildCount() > 1) {
            node.removeViewAt(1);
        }
        if (error && text != null) {
            // Stored only when the text changes, and in the background, so repeated identical
            // errors cause no writes.
            if (!text.equals(lastError)) {
                lastError = text;
                background(() -> State.update(this, "choices", properties -> properties.setProperty("lastError", lastError)),
                    nothing -> { }, null);
            }
            // Offer the ways out that exist in this section instead of leaving the message as the whole interface.
            List<TextView> buttons = new ArrayList<>();
            // The files section offers locating the folder and picking an archive, the same
            // actions as its own buttons.
            if (sectionId == 5) {
                buttons.add(recoveryButton(6, () -> pick(ASK_FOLDER, ASK_FOLDER, spec.storageRoot())));
                buttons.add(recoveryButton(175, () -> pick(ASK_ZIP, ASK_ZIP, null)));
            } else if (sectionId == 98) {
                buttons.add(recoveryButton(174, this::rescanTextures));
            } else if (sectionId == 74) {
                buttons.add(recoveryButton(174, this::scanCleanup));
            } else if (sectionId == 80 || sectionId == 72) {
                // A failed diagnostics copy offers to copy again; other failures here come from the update check.
                if (text.equals(Texts.t(this, 173))) {
                    buttons.add(ui.button(Texts.t(this, 171), Ui.SECONDARY, this::copyDiagnostics));
                } else if (spec.updates) {
                    buttons.add(ui.button(Texts.t(this, 174), Ui.SECONDARY, () -> checkUpdates(true)));
                }
            }
            if (!buttons.isEmpty()) {
                // No button row is added when the section has no way out, so no empty row appears.
                node.addView(ui.buttons(buttons.toArray(new TextView[0])));
            }
        }
    }

    /** A recovery action runs only while nothing else is busy. */
    private TextView recoveryButton(int label, Runnable action) {
        // idle() is checked at click time, so a button built while idle does nothing if a job
        // started since.
        return ui.button(Texts.t(this, label), Ui.SECONDARY, () -> {
            if (idle()) {
                action.run();
            }
        });
    }

    /** Drops the scan result so the next refresh scans again. */
    private void rescanTextures() {
        // Ignored while another action runs or a scan is already in flight.
        if (!idle() || textureScanning) {
            return;
        }
        textureScan = null;
        note(98, null, false);
        // The renderer section (59) is rebuilt too, because its statuses depend on
        // convertedTextures.
        refresh(98, 59);
    }

    private void error(String text) {
        note(text, true);
    }

    /** A null text clears the busy state in the section that set it. */
    private void setBusy(String text) {
        // A non-null text goes to the files section. A null text clears the section that set the
        // note: after setBusy(74, text), setBusy(null) hides note 74.
        setBusy(text == null ? busySection : 5, text);
    }

    private void setBusy(int sectionId, String text) {
        busySection = sectionId;
        busy = text;
        note(sectionId, text, false);
        // These sections' buttons depend on idle(), so they are rebuilt to enable or disable them.
        refresh(0, 5, 98, 74);
        // The renderer section is only rebuilt when it holds the busy note.
        if (sectionId == 59) {
            // The renderer section is also rebuilt when it holds the note, since section() hides
            // its rows then.
            refresh(59);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** Receives a background result on the main thread. */
    private interface Done<T> {
        void accept(T value);
    }

    /**
     * Starts one thread per call and catches any Throwable, errors included. The outcome is posted
     * to the main handler. A callable returning null reaches done with null; a failure with no
     * handler is only logged.
     */
    private <T> void background(Callable<T> work, Done<T> done, Done<Throwable> failed) {
        new Thread(() -> {
            T value = null;
            Throwable error = null;
            try {
                value = work.call();
            } catch (Throwable thrown) {
                error = thrown;
            }
            // Effectively final copies for the posted lambda.
            Throwable result = error;
            T delivered = value;
            handler.post(() -> {
                // Results that arrive after the launcher has gone are dropped, and neither done
                // nor failed runs.
                if (isFinishing() || isDestroyed()) {
                    // Only readArchive() delivers an array; its archive has no other owner now.
                    if (delivered instanceof Object[]) {
                        closeQuietly((Zip) ((Object[]) delivered)[0]);
                    }
                    return;
                }
                if (result == null) {
                    done.accept(delivered);
                } else if (failed != null) {
                    failed.accept(result);
                } else {
                    Log.w(TAG, "background: " + result, result);
                }
            });
        }, "launcher-ui").start();
    }

    /** All-files access is needed only when some part's folder lies outside the app's own storage. */
    private boolean needsAllFiles() {
        // Checks the folders of every distribution, not just the selected one. A spec without
        // all-files access never needs it.
        if (!spec.allFilesAccess) {
            return false;
        }
        for (Spec.Distribution one : spec.distributions) {
            for (Spec.Part part : one.parts) {
                if (!Storage.own(this, Install.folder(this, spec, one, part))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Cards asking for the permissions that are needed and not yet granted. */
    private void refreshPermissions() {
        // At most two cards, one per missing grant; with both granted the holder stays empty and
        // the page loses no content.
        permissions.removeAllViews();
        if (needsAllFiles() && !Storage.allFiles(this)) {
            LinearLayout card = ui.card(permissions);
            card.addView(ui.label(Texts.t(this, 40), 15, ui.text));
            card.addView(ui.buttons(ui.button(Texts.t(this, 41), Ui.SECONDARY,
                () -> Storage.requestAllFiles(this, ASK_PERMISSION))));
        }
        if (spec.localNetwork && !Storage.granted(this, "android.permission.ACCESS_LOCAL_NETWORK")) {
            LinearLayout card = ui.card(permissions);
            card.addView(ui.label(Texts.t(this, 42), 15, ui.text));
            card.addView(ui.buttons(ui.button(Texts.t(this, 41), Ui.SECONDARY, () ->
                requestPermissions(new String[] {"android.permission.ACCESS_LOCAL_NETWORK"}, ASK_PERMISSION))));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
        super.onRequestPermissionsResult(requestCode, names, results);
        // The action that asked continues whatever the answer.
        Spec.Distribution resume = pendingPlay;
        Work.Job afterGrant = pendingJob;
        pendingPlay = null;
        pendingJob = null;
        if (afterGrant != null) {
            runJob(afterGrant);
        } else if (resume != null) {
            play(resume);
        } else {
            // Without a waiting action the sections are rebuilt, so a newly granted permission's
            // card disappears.
            refresh();
        }
    }

    /** A permission is asked at most once: the key records that it was. */
    private boolean unasked(String permission, String key) {
        // Needs three things: a permission known to this platform release, not granted, and a key
        // not yet "1". Once the key is "1", the permission is never asked for again.
        return Storage.known(this, permission) && !Storage.granted(this, permission)
            && !"1".equals(State.get(this, "choices", key, "0"));
    }

    private void askOnce(String permission, String key) {
        if (!unasked(permission, key)) {
            return;
        }
        // Recorded before the request, so the question is not repeated even if the answer never
        // arrives.
        State.put(this, "choices", key, "1");
        requestPermissions(new String[] {permission}, ASK_PERMISSION);
    }

    /** Whether starting a job would ask for the notification permission first. */
    private boolean notificationsUnasked() {
        // The notification permission only exists from API 33.
        return Build.VERSION.SDK_INT >= 33 && unasked("android.permission.POST_NOTIFICATIONS", "asked.notifications");
    }

    /** Appends the notification explanation to a dialog's body when the request is still to come. */
    private String withNotificationNote(String body) {
        return notificationsUnasked() ? body + "\n\n" + Texts.t(this, 125) : body;
    }

    /** One card per distribution with its state; the selected one gets the play button. */
    private void refreshDistributions(boolean enabled) {
        // The play box is rebuilt here too, because only the selected card's state decides the
        // play button.
        distributions.removeAllViews();
        playBox.removeAllViews();

        for (Spec.Distribution one : spec.distributions) {
            LinearLayout card = ui.card(distributions);
            // The highlight color is used only when there is a choice between distributions.
            boolean isSelected = one == selected && spec.distributions.size() > 1;

            TextView name = ui.label(
                Texts.of(this, one.title)
                + (one.version.isEmpty() ? "" : "  " + one.version), 18,
            isSelected ? ui.accent : ui.text);
            name.setTypeface(ui.bold);
            card.addView(name);

            // This card's own failures appear here, where the user is looking.
            if (one == selected) {
                // The selected card carries section 0's notice, so play and launch errors show on
                // it.
                attach(card, notice(0));
            }

            boolean present = Launch.present(this, one);
            boolean access = !needsAllFiles() || Storage.allFiles(this);
            // A distribution counts as ready only after the startup read, with its launcher
            // present, storage access granted and all files found.
            boolean ready = !initializing && present && access && ready(one);
            boolean running = Launch.running(this, one);
            // Status order: not present, then still checking (startup or waiting for the GPU),
            // then ready, then no access, then the list of missing files.
            String status = !present ? Texts.t(this, 127)
                : initializing || gpu == null && needsGpu(one) ? Texts.t(this, 88)
                : ready ? Texts.t(this, 2)
                : !access ? Texts.t(this, 133)
                : Texts.fmt(this, 3, missingSummary(one));
            card.addView(ui.label(status, 13, ready ? ui.good : ui.muted));

            // Missing files are fixed where they are noticed.
            if (present && access && !initializing && !ready && !running) {
                TextView locate = ui.button(Texts.t(this, 6), Ui.SECONDARY, () -> {
                    // Locating also selects this card, so the chosen folder belongs to it.
                    selected = one;
                    textureScan = null;
                    refresh(0, 5, 59, 72, 98, 74);
                    pick(ASK_FOLDER, ASK_FOLDER, spec.storageRoot());
                });
                // Re-checks permissions, the cards, files, textures and space, for files that were
                // copied by other means.
                TextView recover = recoveryButton(174, () -> refresh(40, 0, 5, 98, 74));
                Ui.enable(locate, enabled);
                Ui.enable(recover, enabled);
                card.addView(ui.buttons(locate, recover));
            }
            // A refused launch and a failed renderer are reported differently; neither while the game runs.
            String refusal = running ? null : Launch.refusal(this, one);
            String failed = running ? null : Renderers.failed(this, one);
            if (refusal != null) {
                card.addView(ui.label(Texts.fmt(this, 134, refusal),
                    13, ui.error));
            } else if (failed != null) {
                String exit = Launch.lastExit(this, one);
                String details = exit == null ? "" : Texts.fmt(this, 122, exit) ;
                Spec.Mode lastMode = spec.mode(failed);
                Spec.Mode recommendedMode = spec.mode(spec.defaultMode);
                // A failed default or unnamed renderer gets the generic text. Otherwise the
                // message names the failed mode and the recommended default, falling back to raw
                // ids for unknown modes.
                card.addView(ui.label(failed.isEmpty() || failed.equals(spec.defaultMode)
                    ? Texts.fmt(this, 135, details)
                    : Texts.fmt(this, 70,
                        lastMode == null ? failed : lastMode.title, details,
                        recommendedMode == null ? spec.defaultMode : recommendedMode.title),
                    13, ui.error));
            }

            if (one == selected) {
                // A running game shows the resume action; otherwise play() runs with its
                // permission and probe checks.
                TextView play = ui.button(Texts.t(this, running ? 1 : 0), Ui.PRIMARY,
                one.theme, () -> { if (running) Launch.resume(this, one); else play(one); });

                play.setMinHeight(ui.dp(60));
                playBox.addView(play, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
                // Enabled when idle, ready or running, and the GPU is known or not needed. A
                // running game can be resumed without a GPU result.
                Ui.enable(play, enabled && (ready || running) && (running || gpu != null || !needsGpu(one)));
                if (ready && !running) {
                    ui.attention(play, true);
                }
            }
            // Cards become clickable only while idle and when there is more than one distribution
            // to choose from.
            if (enabled && spec.distributions.size() > 1) {
                card.setOnClickListener(view -> {
                    // Notes and the scan result are reset only on a real switch; a click on the
                    // selected card only rebuilds.
                    if (selected != one) {
                        note(0, null, false);
                        textureScan = null;
                        note(98, null, false);
                    }
                    selected = one;
                    refresh(0, 5, 59, 72, 98, 74);
                });
            }
        }
    }

    /** Names the missing files of each part that is not mounted, at most three per part. */
    private String missingSummary(Spec.Distribution distribution) {
        List<String> all = new ArrayList<>();
        for (Spec.Part part : distribution.parts) {
            // Mounted parts are skipped, as their files come from the archive.
            if (!Install.mount(this, distribution, part).isEmpty()) {
                continue;
            }
            List<String> lost = missing(distribution, part);
            if (lost.isEmpty()) {
                continue;
            }
            // At most three names per part: for example, five missing files a to e show as "a, b,
            // c…".
            String shown = lost.size() > 3 ? String.join(", ", lost.subList(0, 3)) + "\u2026" : String.join(", ", lost);
            if (distribution.parts.size() > 1) {
                // With several parts each entry is prefixed by its part title, as in "Title (a,
                // b)". The entries are joined with "; ".
                shown = Texts.of(this, part.title) + " (" + shown + ")";
            }
            all.add(shown);
        }
        return String.join("; ", all);
    }

    /**
     * Starts the distribution after the needed permissions are settled. While the GPU scan or a deciding driver probe
     * is still running, the start waits.
     */
    private void play(Spec.Distribution distribution) {
        // Ignored while anything else is busy; the recovery of a pending retry below relies on
        // this too.
        if (!idle()) {
            return;
        }
        if (gpu == null && needsGpu(distribution)) {
            // Only a note in section 0 and not an error; the play button is disabled in this state
            // anyway.
            note(0, Texts.t(this, 141), false);
            return;
        }
        // Selecting another distribution clears its card note and the scan result, then rebuilds
        // the dependent sections.
        if (selected != distribution) {
            note(0, null, false);
            selected = distribution;
            textureScan = null;
            refresh(0, 5, 59, 72, 98, 74);
        }
        if (needsAllFiles() && !Storage.allFiles(this)) {
            // Play stops here; after the grant the user presses play again.
            Storage.requestAllFiles(this, ASK_PERMISSION);
            return;
        }
        if (spec.localNetwork && unasked("android.permission.ACCESS_LOCAL_NETWORK", "asked.lan")) {
            explainLan(distribution);
            return;
        }
        // Wait for the driver probe when its result picks the renderer.
        if (Probe.running(this) && probeDecides(distribution)) {
            // The busy note goes into section 0 and disables the buttons. After each interval the
            // note is cleared and play() is called again, which waits once more while the probe
            // still runs.
            setBusy(0, Texts.t(this, 141));
            handler.postDelayed(() -> {
                // A finished launcher drops the retry, so no game starts from a closed screen.
                if (!isFinishing()) {
                    setBusy(null);
                    play(distribution);
                }
            }, PROBE_POLL_MS);
            return;
        }
        try {
            Launch.start(this, distribution, effectiveRenderer(distribution), hooks);
        } catch (ActivityNotFoundException missing) {
            // The game's Activity could not be started, so the launcher stays open with the error
            // on the card.
            note(0, Texts.t(this, 127), true);
            return;
        }
        finish();
    }

    /** Whether the chosen renderer is a Vulkan mode of this distribution, so the probe result matters. */
    private boolean probeDecides(Spec.Distribution distribution) {
        Spec.Mode chosen = spec.mode(Renderers.chosen(this, spec, distribution, hooks));
        // The probe matters only when the chosen mode is a Vulkan kind and one of this
        // distribution's renderers.
        return chosen != null && chosen.vulkanKind() && distribution.renderers.contains(chosen.id);
    }

    /** Explains the local network permission once before asking; declining still plays. */
    private void explainLan(Spec.Distribution distribution) {
        ui.show(ui.dialog()
            .setTitle(Texts.t(this, 136))
            .setMessage(Texts.t(this, 137))
            .setPositiveButton(Texts.t(this, 26), (dialog, which) -> {
                // Both answers record the key, so the explanation appears once. Accepting parks
                // the distribution for onRequestPermissionsResult; declining plays at once.
                State.put(this, "choices", "asked.lan", "1");
                pendingPlay = distribution;
                requestPermissions(new String[] {"android.permission.ACCESS_LOCAL_NETWORK"}, ASK_PERMISSION);
            })
            .setNegativeButton(Texts.t(this, 138), (dialog, which) -> {
                State.put(this, "choices", "asked.lan", "1");
                play(distribution);
            }));

    }

    private boolean allFixed() {
        // True when every part of the selected distribution is fixed; a distribution with no parts
        // also gives true.
        for (Spec.Part part : selected.parts) {
            if (!part.fixed) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------------------------

    private void refreshFiles(boolean enabled) {
        // The section is rebuilt from scratch, including its card.
        files.removeAllViews();
        LinearLayout card = section(files, 5);
        if (initializing) {
            return; // the state read is still in flight
        }

        for (Spec.Part part : selected.parts) {
            File folder = Install.folder(this, spec, selected, part);
            String mounted = Install.mount(this, selected, part);
            // A mounted part lists no missing files.
            List<String> lost = mounted.isEmpty() ? missing(selected, part) : new ArrayList<>();
            if (selected.parts.size() > 1) {
                card.addView(ui.label(Texts.of(this, part.title), 15, ui.text));
            }
            // A mounted part shows its decoded archive origin instead of the folder path.
            card.addView(ui.label(mounted.isEmpty() ? folder.getPath() : Uri.decode(mounted), 12, ui.muted));
            if (!lost.isEmpty()) {
                // At most four names, for example "a, b, c, d…" for six missing files.
                String names = lost.size() > 4 ? String.join(", ", lost.subList(0, 4)) + "\u2026" : String.join(", ", lost);
                // An existing folder lists what is missing; an absent folder gets a single text
                // instead.
                card.addView(ui.label(folder.isDirectory()
                    ? Texts.fmt(this, 3, names) : Texts.t(this, 4),
                    12, ui.error));
            }
            // The extra line appears only for fixed parts that are not mounted.
            if (part.fixed && mounted.isEmpty()) {
                card.addView(ui.label(Texts.t(this, 10), 12, ui.muted));
            }
        }
        String filesHint = Texts.of(this, spec.gameFilesHint);
        if (!filesHint.isEmpty()) {
            card.addView(ui.label(filesHint, 13, ui.muted));
        }

        boolean installable = allFixed();
        // Fully fixed distributions get install labels on the same two actions; others get locate
        // labels.
        TextView guess = ui.button(Texts.t(this, installable ? 8 : 6),
        Ui.SECONDARY, () -> pick(ASK_FOLDER, ASK_FOLDER, spec.storageRoot()));
        TextView other = ui.button(Texts.t(this, installable ? 9 : 7),
        Ui.SECONDARY, () -> pick(ASK_ZIP, ASK_ZIP, null));
        card.addView(ui.buttons(guess, other));
        Ui.enable(guess, enabled);
        Ui.enable(other, enabled);

        // Explain a disabled or missing system picker, with a way to its settings when a package is to blame.
        int state = Pickers.state(this);
        if (state != 0) {
            card.addView(ui.label(Texts.t(this,
                state == 1 ? 130 : 131),
            12, ui.muted));
            // The settings button appears only for state 1 and only when a package can be named.
            String offender = Pickers.disabledPackage();
                if (state == 1 && offender != null) {
                    card.addView(ui.buttons(ui.button(Texts.t(this, 45),
                    Ui.QUIET, () -> Pickers.openSettings(this, offender))));
                }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** Opens a picker of the given kind for a request code; without all-files access that grant is asked for first. */
    private void pick(int kind, int request, File initial) {
        // With all-files access configured but not granted, the grant is requested first: always
        // for a folder pick, and for an archive pick only when the built-in picker is preferred.
        if (spec.allFilesAccess && !Storage.allFiles(this)
            && (kind == ASK_FOLDER || Pickers.preferBuiltIn(this))) {
            Storage.requestAllFiles(this, ASK_PERMISSION);
            return;
        }
        if (!Pickers.pick(this, kind, request, initial, false)) {
            // A driver pick reports in the renderer section (59); the others report in the files
            // section.
            note(request == ASK_DRIVER ? 59 : 5,
            Texts.fmt(this, 119, "\u2014"), true);
        }
    }

    @Override
    protected void onActivityResult(int request, int code, Intent result) {
        super.onActivityResult(request, code, result);
        // A picker may return a content URI or a plain path in the "path" extra; either one is
        // enough.
        Uri uri = code == RESULT_OK && result != null ? result.getData() : null;
        String path = code == RESULT_OK && result != null ? result.getStringExtra("path") : null;
        if (uri == null && path == null) {
            // A picker that closed at once without a result gets retried through Pickers' fallback.
            if (Pickers.instantCancel() && (request == ASK_FOLDER || request == ASK_ZIP || request == ASK_DRIVER)) {
                // The retry keeps the request code. For example, a cancelled ASK_DRIVER pick
                // reopens as kind ASK_ZIP with request ASK_DRIVER.
                Pickers.pick(this, request == ASK_FOLDER ? ASK_FOLDER : ASK_ZIP, request, null, true);
            }
            if (request == ASK_TARGET) {
                // A cancelled target pick ends the import, so the pending archive is closed.
                dropPending();
            }
            return;
        }
        // A real result resets the count of instant cancels.
        Pickers.resetInstantCancels();
        if (request == ASK_FOLDER) {
            // A tree URI is turned into a file path by Storage.treePath; a null or non-folder
            // result is reported by chooseFolder.
            chooseFolder(path != null ? new File(path) : Storage.treePath(uri));
        } else if (request == ASK_ZIP) {
            readArchive(uri, path != null ? new File(path) : null);
        } else if (request == ASK_TARGET) {
            unpackInto(path != null ? new File(path) : Storage.treePath(uri));
        } else if (request == ASK_DRIVER) {
            importDriver(uri, path != null ? new File(path) : null);
        }
    }

    private void chooseFolder(File folder) {
        // A null folder comes from a URI that does not resolve to a path.
        if (folder == null || !folder.isDirectory()) {
            error(Texts.t(this, 118));
            return;
        }
        // The busy note goes into the files section; the search over the folder runs off the main
        // thread.
        setBusy(Texts.t(this, 11));
        background(() -> Install.discover(spec, folder), found -> {
            setBusy(null);
            if (found.isEmpty()) {
                error(Texts.t(this, 13));
                return;
            }
            List<File> from = new ArrayList<>();
            List<File> to = new ArrayList<>();
            List<List<String>> checks = new ArrayList<>();
            StringBuilder plan = new StringBuilder();
            // Parts that are not fixed are adopted in place. Fixed parts are copied to their own
            // folder, except when the candidate already is that folder.
            for (Install.Found candidate : found) {
                if (!candidate.part.fixed) {
                    // Parts that are not fixed are used where they were found.
                    Install.choose(this, candidate.distribution, candidate.part, candidate.folder);
                    continue;
                }
                File target = Install.folder(this, spec, candidate.distribution, candidate.part);
                if (sameFile(candidate.folder, target)) {
                    // Already in place; copying a folder onto itself would destroy it.
                    continue;
                }
                from.add(candidate.folder);
                to.add(target);
                // from, to and checks stay index-aligned; the copy job pairs them by position.
                checks.add(candidate.part.needed);
                // Each plan line reads "Title: source → target".
                plan.append(Texts.of(this, candidate.part.title)).append(": ").append(candidate.folder.getPath())
                .append(" \u2192 ").append(target.getPath()).append('\n');
            }
            // Parts confirmed in place during this pass change what the sections show.
            refresh();
            // Nothing to copy means every found part is in place already.
            if (from.isEmpty()) {
                note(Texts.t(this, 2), false);
                return;
            }
            boolean overwrite = false;
            // One existing target is enough to add the overwrite warning.
            for (File target : to) overwrite |= target.exists();
            if (overwrite) {
                plan.append('\n').append(Texts.t(this, 16));
            }

            // Copy passes the needed-file lists for checking; move does not take them.
            ui.show(ui.dialog()
                .setTitle(Texts.t(this, 14))
                .setMessage(withNotificationNote(plan.toString().trim()))
                .setPositiveButton(Texts.t(this, 17), (dialog, which) ->
                startJob(new Install.CopyJob(this, from, to, checks)))
                .setNeutralButton(Texts.t(this, 18), (dialog, which) ->
                startJob(new Install.MoveJob(this, from, to)))
                .setNegativeButton(Texts.t(this, 23), null));
        }, failure -> {
            setBusy(null);
            error(Texts.failure(this, Failure.of(failure)));
        });
    }

    /** Compares canonical paths, so links to the same folder match. */
    private static boolean sameFile(File a, File b) {
        // Canonical paths resolve links; when they cannot be read, plain File.equals decides.
        try {
            return a.getCanonicalPath().equals(b.getCanonicalPath());
        } catch (IOException unreachable) {
            return a.equals(b);
        }
    }

    /** Opens a picked archive, plans what it installs and asks how to import it. Unseekable sources are refused. */
    private void readArchive(Uri uri, File file) {
        // Any older pending archive is closed first, so only one is held at a time.
        dropPending();

        ParcelFileDescriptor descriptor;
        try {
            descriptor = file != null
            ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            : getContentResolver().openFileDescriptor(uri, "r");
            // A null descriptor is treated as unreadable, with the URI as its message.
            if (descriptor == null) {
                throw new IOException(String.valueOf(uri));
            }
        } catch (IOException | RuntimeException unreadable) {
            error(Texts.fmt(this, 113, unreadable.getMessage()));
            return;
        }
        // An unseekable source is closed here and refused; nothing is held after the refusal.
        if (!Storage.seekable(descriptor)) {
            try { descriptor.close(); } catch (IOException ignored) { }
            error(Texts.t(this, 115));
            return;
        }
        // Kept as pendingFile so the source can later be named, sized and deleted.
        File archive = file != null ? file : Storage.fileOf(uri, descriptor);
        setBusy(Texts.t(this, 12));
        background(() -> {
            // If the Zip itself cannot be built, the descriptor is released here, as the failure
            // handler does not run once the launcher has gone.
            Zip archiveZip;
            try {
                // The channel reads the descriptor's file. Closing this stream through the Zip
                // also closes the descriptor.
                archiveZip = new Zip(new ParcelFileDescriptor.AutoCloseInputStream(descriptor).getChannel());
            } catch (IOException | RuntimeException failure) {
                descriptor.close();
                throw failure;
            }
            try {
                List<Install.ArchivePart> parts = Install.plan(archiveZip, spec);
                if (parts.isEmpty()) {
                    // An archive in which no part was recognised fails with Failure code 3 and
                    // closes.
                    throw new Failure(3, null);
                }
                // The array shape is what background() recognises, so it can close the Zip if the
                // launcher has gone.
                return new Object[] {archiveZip, parts};
            } catch (IOException | RuntimeException failure) {
                archiveZip.close();
                throw failure;
            }
        },
        result -> {
            setBusy(null);
            // The Zip passes from the worker to the launcher here, and dropPending, unpack or
            // mount takes it from this point.
            pendingZip = (Zip) result[0];
            @SuppressWarnings("unchecked") List<Install.ArchivePart> parts = (List<Install.ArchivePart>) result[1];
            pendingPlan = parts;
            pendingUri = uri;
            pendingFile = archive;
            askImport();
        }, failure -> {
            setBusy(null);
            // Releases the descriptor in case the worker did not; a close error is ignored.
            try { descriptor.close(); } catch (IOException ignored) { }
            error(Texts.failure(this, Failure.of(failure)));
        });
    }

    /** Names what an archive part serves; with several distributions, the distribution is named too. */
    private String importTitle(Install.ArchivePart one) {
        List<String> names = new ArrayList<>();
        // Names are deduplicated. For example, an archive serving the same part of two
        // distributions reads "Dist A / Dist B".
        for (Install.ArchivePart served : one.served()) {
            String name = Texts.of(this, served.part.title);
            if (spec.distributions.size() > 1) {
                String distribution = Texts.of(this, served.distribution.title);
                name = served.distribution.parts.size() > 1 ? distribution + " \u2014 " + name : distribution;
            }
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        return String.join(" / ", names);
    }

    private void askImport() {
        StringBuilder body = new StringBuilder();
        // Mounting is offered for a single part that allows it and serves no other parts; the size
        // check below can still withdraw it.
        boolean mountOffered = pendingPlan.size() == 1
            && pendingPlan.get(0).part.mount && pendingPlan.get(0).also.isEmpty();
        List<File> targets = defaultTargets();
        boolean overwrite = false;
        for (int index = 0; index < pendingPlan.size(); index++) {
            Install.ArchivePart one = pendingPlan.get(index);
            File target = targets.get(index);
            // An existing target counts as an overwrite only when it lists at least one entry.
            overwrite |= target.exists() && target.list() != null && target.list().length > 0;
            body.append(importTitle(one)).append(": ").append(Texts.size(this, one.size))
            .append(" \u2192 ").append(target.getPath()).append('\n');
            // Mounting is offered only up to the configured compressed size.
            if (one.compressed > Math.max(1, spec.json.optJSONObject("app").
                optLong("mountSidecarLimitMB", 256)) << 20) {
                mountOffered = false;
            }
        }
        // Free space is shown for the first target's volume.
        body.append(Texts.fmt(this, 56, Texts.size(this, Storage.free(targets.get(0)))));
        if (overwrite) {
            body.append("\n\n").append(Texts.t(this, 16));
        }
        if (mountOffered) {
            body.append("\n\n").append(Texts.fmt(this, 22,
                Texts.size(this, pendingPlan.get(0).compressed)));
        }
        // Both cancel paths close the pending archive; only positive, mount or a target pick keep
        // it going.
        AlertDialog.Builder dialog = ui.dialog()
            .setTitle(Texts.t(this, 14))
            .setMessage(withNotificationNote(body.toString()))
            .setNegativeButton(Texts.t(this, 23), (ignored, which) -> dropPending())
            .setOnCancelListener(ignored -> dropPending());
        dialog.setPositiveButton(Texts.t(this, 19), (ignored, which) -> unpackDefault());
        if (mountOffered) {
            dialog.setNeutralButton(Texts.t(this, 21), (ignored, which) -> mount());
        } else if (!allFixed()) {
            dialog.setNeutralButton(Texts.t(this, 128), (ignored, which) ->
                pick(ASK_FOLDER, ASK_TARGET, spec.storageRoot()));
        }
        ui.show(dialog);
    }


    /** A fixed part goes to its folder; otherwise an occupied folder that does not hold the part gets a fresh sibling. */
    private File defaultTarget(Install.ArchivePart one) {
        // Resolves the part's configured folder against the spec's storage.
        File folder = spec.resolve(this, one.part.folder);
        if (one.part.fixed) {
            return folder;
        }
        // For example, an existing folder "Game" that does not hold the part gives
        // Install.target(parent, "Game"), a new sibling. A missing folder, or one already holding
        // the part, is used as is.
        return Install.present(one.part, folder) || !folder.exists() ? folder
            : Install.target(folder.getParentFile(), folder.getName());
    }

    private List<File> defaultTargets() {
        List<File> targets = new ArrayList<>();
        for (Install.ArchivePart one : pendingPlan) {
            targets.add(defaultTarget(one));
        }
        // Two parts must not extract into the same folder.
        return Install.distinct(pendingPlan, targets);
    }

    /** Extracts into the default locations. */
    private void unpackDefault() {
        unpack(defaultTargets());
    }

    /** Fixed parts keep their own locations; the others go into the picked folder. */
    private void unpackInto(File chosen) {
        // The pending import may have been dropped meanwhile, for example when the dialog was
        // cancelled.
        if (pendingPlan == null) {
            return;
        }
        if (chosen == null || !chosen.isDirectory()) {
            // A failed target pick ends the import and closes the archive.
            error(Texts.t(this, 118));
            dropPending();
            return;
        }
        List<File> targets = new ArrayList<>();
        for (Install.ArchivePart one : pendingPlan) {
            targets.add(one.part.fixed ? defaultTarget(one)
                : Install.target(chosen, spec.storage.isEmpty() ? one.part.id : spec.storage));
        }
        unpack(Install.distinct(pendingPlan, targets));
    }

    /** The job takes over the pending archive. */
    private void unpack(List<File> targets) {
        // Ownership passes to the job. The fields are cleared so dropPending cannot close a Zip
        // the job is reading.
        Zip archive = pendingZip;
        List<Install.ArchivePart> plan = pendingPlan;
        pendingZip = null;
        pendingPlan = null;

        Install.UnpackJob job = new Install.UnpackJob(this, archive, plan, targets);
        // Recorded before extraction so an interrupted import can be recovered on the next start.
        State.update(this, "choices", properties -> {
            // pendingUri and pendingFile are still set here, because unpack clears only the
            // archive and the plan. The record then carries the source for the delete offer in
            // finished().
            properties.setProperty("importing", String.join("\n", paths(targets)));
            if (pendingUri != null) {
                properties.setProperty("importingFrom", pendingUri.toString());
            } else {
                properties.remove("importingFrom");
            }
            if (pendingFile != null) {
                properties.setProperty("importingFile", pendingFile.getAbsolutePath());
            } else {
                properties.remove("importingFile");
            }
        });
        startJob(job);
    }

    /**
     * The targets as absolute paths, in the plan's order, for the newline-joined import record.
     */
    private static List<String> paths(List<File> targets) {
        List<String> paths = new ArrayList<>();
        for (File target : targets) paths.add(target.getAbsolutePath());
        return paths;
    }

    /** Keeps the archive as the installation: only its compressed entries are extracted into a sidecar folder. */
    private void mount() {
        // askImport offers mount only when the plan has exactly one part, so the first entry is
        // the whole plan.
        Install.ArchivePart one = pendingPlan.get(0);
        Zip archive = pendingZip;
        Uri uri = pendingUri;
        File file = pendingFile;
        // The job now owns the Zip, as in unpack.
        pendingZip = null;
        pendingPlan = null;
        // A content URI has to stay readable across restarts.
        if (uri != null && file == null) {
            try {
                // A refused grant closes the archive and reports the source as unusable.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException denied) {
                closeQuietly(archive);
                error(Texts.t(this, 115));
                return;
            }
        }
        // The origin is stored as a plain path for files and as the URI string otherwise;
        // withTextureArchive opens it later by the "content:" prefix.
        String origin = file != null ? file.getAbsolutePath() : uri.toString();
        // The index takes Install's name for it, as withTextureArchive and the game's start do.
        File index = Install.index(this, one.distribution, one.part);
        // The sidecar lives under the launcher's state folder, named by distribution and part.
        File sidecar = new File(State.folder(this), "mount-" + one.distribution.id + "-" + one.part.id);
        // The record runs at the end of MountJob.work, so a failed or stopped extraction leaves no
        // mount recorded.
        startJob(new MountJob(archive, one, index, sidecar, () -> State.update(this, "choices", properties -> {
                properties.setProperty(Install.key(one.distribution, one.part), sidecar.getAbsolutePath());
                properties.setProperty(Install.key(one.distribution, one.part) + ".mount", origin);
            })));
    }

    private static void closeQuietly(Zip archive) {
        // Accepts null, since most callers pass a field that may be empty.
        if (archive == null) {
            return;
        }
        try {
            archive.close();
        } catch (IOException ignored) { }
    }

    private void dropPending() {
        // Closes before clearing, so the pending archive's file handle is released.
        closeQuietly(pendingZip);
        pendingZip = null;
        pendingPlan = null;
        pendingUri = null;
        pendingFile = null;
    }

    /**
     * Recovers the targets of an import that was interrupted, and fixed parts when all-files access is granted.
     * Returns whether anything was recovered.
     */
    private boolean recover() {
        // The record holds newline-separated target paths written by unpack; empty entries are
        // skipped.
        String record = State.get(this, "choices", "importing", "");
        boolean changed = false;
        for (String path : record.split("\n")) {
            if (!path.isEmpty()) {
                changed |= Install.recover(new File(path));
            }
        }
        for (Spec.Distribution one : spec.distributions) {
            for (Spec.Part part : one.parts) {
                // Fixed parts are recovered only with all-files access, as their folders may lie
                // outside the app's storage.
                if (part.fixed && Storage.allFiles(this)) {
                    changed |= Install.recover(Install.folder(this, spec, one, part));
                }
            }
        }
        if (!record.isEmpty()) {
            // A null value removes the key, so each interrupted import is recovered only once.
            State.put(this, "choices", "importing", null);
        }
        return changed;
    }

    private void startJob(Work.Job job) {
        if (notificationsUnasked()) {
            // The question belongs to the action it protects, not to the first launch.
            State.put(this, "choices", "asked.notifications", "1");
            // The job is parked; onRequestPermissionsResult runs it whatever the answer.
            pendingJob = job;
            requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, ASK_PERMISSION);
            return;
        }
        runJob(job);
    }

    /** Explains the notification request before a job that would trigger it. */
    private void confirmJob(Work.Job job) {
        // Without a pending notification question the job starts at once; otherwise it starts only
        // after the explanation is confirmed.
        if (!notificationsUnasked()) {
            startJob(job);
            return;
        }
        ui.show(ui.dialog()
            .setTitle(Texts.t(this, 139))
            .setMessage(Texts.t(this, 125))
            .setPositiveButton(Texts.t(this, 26), (dialog, which) -> startJob(job))
            .setNegativeButton(Texts.t(this, 23), null));
    }

    private void runJob(Work.Job job) {
        // When Work does not accept the job, nothing changes.
        if (!Work.start(this, job)) {
            return;
        }
        // A job can change the files a texture scan looked at; results of running scans become stale.
        textureEpoch++;
        textureScanning = false;
        textureScan = null;
        // Clears the section's previous note, so an old error does not sit beside the new
        // progress.
        note(job.section, null, false);
        handler.removeCallbacks(watcher);
        handler.post(watcher);
        // Rebuilds the sections whose buttons depend on idle(); section() moves the progress view
        // into the job's section.
        refresh(0, 5, 98, 74);
    }

    /** Clears the import record, reports the job's result and refreshes. */
    private void finished(Work.Job job) {
        // Cleared first, so the watcher and idle() no longer see this job.
        Work.current = null;
        // The sources are read before the record is removed and passed on to the delete offer.
        String record = State.get(this, "choices", "importingFrom", "");
        String fromFile = State.get(this, "choices", "importingFile", "");
        State.update(this, "choices", properties -> {
            properties.remove("importing");
            properties.remove("importingFrom");
            properties.remove("importingFile");
        });
        if (job.failure != null) {
            // A stop by the user is not shown as an error.
            note(job.section, job.failure.code == 11 ? Texts.t(this, 114)
                : Texts.failure(this, job.failure), job.failure.code != 11);
        } else if (job instanceof Install.UnpackJob) {
            Install.UnpackJob unpack = (Install.UnpackJob) job;
            // plans and targets are index-aligned. Each non-fixed part that a plan served is
            // adopted at that plan's target.
            for (int index = 0; index < unpack.plans.size(); index++) {
                for (Install.ArchivePart one : unpack.plans.get(index).served()) {
                    if (!one.part.fixed) {
                        Install.choose(this, one.distribution, one.part, unpack.targets.get(index));
                    }
                }
            }
            note(job.section, Texts.t(this, 29), false);
            // The delete offer names only the first target as destination.
            askDeleteArchive(unpack.targets.get(0), record, fromFile);
        } else if (job instanceof Cleanup.Job) {
            // A cleanup reports the bytes it freed, taken from job.done.
            note(job.section, Texts.fmt(this, 79, Texts.size(this, job.done)), false);
        } else {
            note(job.section, Texts.t(this, 29), false);
        }
        textureScan = null;
        refresh(40, 0, 5, 59, 98, 74);
    }

    /** Asks before stopping the running job. */
    private void askStop() {
        Work.Job job = Work.current;
        if (job == null || job.finished) {
            return;
        }
        ui.show(ui.dialog()
            .setMessage(Texts.t(this, 27))
            .setPositiveButton(Texts.t(this, 25), (dialog, which) -> {
                // Only flags the job; the job stops where it calls check().
                job.cancelled = true;
                // The texture backend is told to stop as well.
                if (textures != null && job.section == 98) {
                    textures.cancel();
                }
            })
            .setNegativeButton(Texts.t(this, 26), null));
    }

    /** Offers to delete the archive an import came from, naming it so nothing is deleted by surprise. */
    private void askDeleteArchive(File destination, String fromUri, String fromFile) {
        // An import from neither a URI nor a file has nothing to offer for deletion.
        if (fromUri.isEmpty() && fromFile.isEmpty()) {
            return;
        }
        String name = !fromFile.isEmpty() ? new File(fromFile).getName()
            : Uri.decode(Uri.parse(fromUri).getLastPathSegment());
        // A URI source has no known size, so -1 shows as "?".
        long size = !fromFile.isEmpty() ? new File(fromFile).length() : -1;
        ui.show(ui.dialog()
            .setMessage(Texts.fmt(this, 30,
                destination.getPath(), name, size >= 0 ? Texts.size(this, size) : "?"))
            .setPositiveButton(Texts.t(this, 31), (dialog, which) -> {
                boolean gone = false;
                if (!fromUri.isEmpty()) {
                    try {
                        // The document is deleted through its provider first; a failure is only
                        // logged.
                        gone = DocumentsContract.deleteDocument(getContentResolver(), Uri.parse(fromUri));
                    } catch (Exception denied) {
                        Log.i(TAG, "archive document: " + denied);
                    }
                }
                // The plain file is tried when the document delete did not succeed or there was no
                // URI.
                if (!gone && !fromFile.isEmpty()) {
                    new File(fromFile).delete();
                }
            })
            .setNegativeButton(Texts.t(this, 32), null));
    }

    /** Whether the current scan shows converted textures for the current source. */
    private boolean convertedTextures() {
        // Counts only when the result belongs to the current source key.
        return textureScan != null && textureScan.converted != 0 && textureSourceKey().equals(textureSource);
    }

    /** Renderer choice for distributions with several renderers, once the GPU is known. */
    private void refreshRenderer() {
        renderer.removeAllViews();
        // Shown only when there is a choice between at least two renderers and the GPU is known.
        if (selected.renderers.size() < 2 || gpu == null) {
            return;
        }
        LinearLayout card = section(renderer, 59);
        List<Renderers.Status> statuses = Renderers.evaluate(this, spec, selected, gpu, convertedTextures());
        String explicitSelection = Renderers.explicitChoice(this, spec, selected, hooks);
        // The radio mark follows the explicit choice, or the spec default when there is none.
        String startupId = explicitSelection != null ? explicitSelection : spec.defaultMode;

        for (Renderers.Status status : statuses) {
            String description = Texts.of(this, status.mode.description);
            // An unavailable mode shows its reason instead of its description; an unverified one
            // adds the reason under it.
            if (!status.available) {
                description = Texts.t(this, 61) + ": " + status.reason;
            } else if (!status.verified) {
                description = (description.isEmpty() ? "" : description + "\n") + status.reason;
            }
            // The default mode is marked in its title, but only while it is available.
            String title = status.available && status.mode.id.equals(spec.defaultMode)
                ? status.mode.title + " \u00b7 " + Texts.t(this, 176)
                : status.mode.title;
            card.addView(ui.choice(title, description, status.mode.id.equals(startupId), status.available,
                !status.available ? null : () -> {
                    Renderers.choose(this, selected, hooks, status.mode.id);
                    // Textures and the distribution card depend on the renderer too, so they are
                    // rebuilt with it.
                    refresh(59, 98, 0);
                }));
        }
        String effective = Renderers.effective(
            spec.defaultMode, statuses, startupId, explicitSelection != null);
        Renderers.Status chooseFailure = Renderers.status(statuses, startupId);
        Spec.Mode launchMode = spec.mode(effective);
        Spec.Mode recommendedMode = spec.mode(spec.defaultMode);
        // The chosen mode cannot be used; the message names it, the reason and the mode that will
        // actually launch.
        if (!effective.equals(startupId) && chooseFailure != null) {
            card.addView(ui.label(Texts.fmt(this,
                69, chooseFailure.mode.title,
                chooseFailure.reason, launchMode == null ? effective : launchMode.title),
                13, ui.error));
        } else if (chooseFailure != null && !chooseFailure.verified
            && recommendedMode != null && !recommendedMode.id.equals(startupId)) {
            card.addView(ui.label(Texts.fmt(this,
                151,
                chooseFailure.mode.title, recommendedMode.title),
                13, ui.error));
        }
        Spec.Mode customDriver = Probe.turnipMode(spec);
        // The driver row appears only when the spec defines that mode, this distribution offers it
        // and the GPU check passes.
        if (customDriver != null && selected.renderers.contains(customDriver.id) && gpu.qualcomm()) {
            File installed = TurnipDriver.chosen(this);
            LinearLayout section = ui.setting(card, false);
            section.addView(ui.settingTitle(Texts.fmt(this, 155,
                installed == null ? Texts.t(this, 156) : TurnipDriver.title(this))));
            section.addView(ui.label(Texts.t(this, 160), 12, ui.muted));
            TextView pick = ui.button(Texts.t(this, 157), Ui.SECONDARY,
                () -> pick(ASK_ZIP, ASK_DRIVER, null));
            // The reset button appears only once a driver is installed.
            if (installed == null) {
                section.addView(ui.buttons(pick));
            } else {
                section.addView(ui.buttons(pick,
                    ui.button(Texts.t(this, 158), Ui.SECONDARY, this::resetDriver)));
            }
        }
        // GPU identity under the choices.
        TextView identity = ui.label(
            Texts.fmt(this, 62, gpu.renderer.isEmpty() ? "?" : gpu.renderer, Gpu.version(gpu.vulkan))
                + "\n" + Texts.t(this, 71),
            12, ui.muted);
        identity.setPadding(0, ui.dp(14), 0, 0);
        card.addView(identity);
    }


    /** Installs a picked driver in the background and reports the result in the renderer section. */
    private void importDriver(Uri uri, File file) {
        // Busy in the renderer section (59), so the note and its hidden rows show there.
        setBusy(59, Texts.t(this, 159));
        background(() -> TurnipDriver.install(this, uri, file), label -> {
            setBusy(null);
            note(59, Texts.fmt(this, 155, label), false);
            // A new driver changes probe results, so the drivers are probed again.
            driverChanged();
        }, failure -> {
            setBusy(null);
            note(59, Texts.fmt(this, 161, String.valueOf(failure.getMessage())), true);
        });
    }

    private void resetDriver() {
        background(() -> {
                // Runs off the main thread; the refresh follows in driverChanged.
                TurnipDriver.reset(this);
                return true;
            }, ignored -> driverChanged(), null);
    }

    /** Probes the drivers again and refreshes what depends on them. */
    private void driverChanged() {
            // The renderer (59), textures (98) and distributions (0) depend on the probe.
            checkDrivers();
            refresh(59, 98, 0);
    }

    // ---------------------------------------------------------------------------------------------------------------
    /** Fills each page's option section from the spec; unknown pages and About fall back to the game page. */
    private void refreshOptions() {
        // All option holders are cleared, since options may move between pages when the selection
        // changes.
        for (LinearLayout page : optionPages) {
            page.removeAllViews();
        }
        List<Spec.Option> options = spec.options(selected.id);
        LinearLayout[] sections = new LinearLayout[PAGES.length];
        boolean[] needsDivider = new boolean[PAGES.length];
        // true marks a page whose next setting is its first, so ui.setting can draw it without a
        // divider.
        Arrays.fill(needsDivider, true);
        // The intro toggle, when the distribution has one, is the first setting on the game page.
        if (selected.intro) {
            sections[0] = section(optionPages[0], 72);
            String introKey = "intro." + selected.id;
            ui.setting(sections[0], true).addView(ui.toggle(
                Texts.t(this, 73),
                null, "1".equals(State.get(this, "choices", introKey, selected.introDefault ? "1" : "0")),
                enabled -> State.put(this, "choices", introKey, enabled ? "1" : "0")));
            needsDivider[0] = false;
        }
        for (Spec.Option option : options) {
            // Options marked arm64Only are hidden in a 32-bit process.
            if (option.arm64Only && !android.os.Process.is64Bit()) {
                continue;
            }
            // For example, page "controls" gives index 2, while "about" (index 4) and an unknown
            // "misc" (-1) both go to the game page.
            int sectionIndex = Arrays.asList(PAGES).indexOf(option.page);
            if (sectionIndex < 0 || sectionIndex == PAGES.length - 1) {
                sectionIndex = 0; // unknown pages and About go to the game page
            }
            // A page gets its option section only when an option lands there, so empty pages stay
            // hidden in the nav.
            if (sections[sectionIndex] == null) {
                sections[sectionIndex] = section(optionPages[sectionIndex], 72);
            }
            LinearLayout card = sections[sectionIndex];
            String key = "option." + option.key;
            // The option's current value, as Launch provides it.
            String value = Launch.option(this, option);
            boolean first = needsDivider[sectionIndex];
            LinearLayout contents = ui.setting(card, first);
            needsDivider[sectionIndex] = false;
            if ("bool".equals(option.type)) {
                // Both "1" and "true" read as on; the toggle stores "1" or "0".
                contents.addView(ui.toggle(Texts.of(this, option.title), Texts.of(this, option.hint),
                    "1".equals(value) || "true".equals(value),
                    enabled -> State.put(this, "choices", key, enabled ? "1" : "0")));
            } else if ("range".equals(option.type)) {
                int current;
                try {
                    // A malformed value falls back to min, and the result is clamped. With min 0
                    // and max 10, "15" shows 10 and "abc" shows 0.
                    current = Integer.parseInt(value.trim());
                } catch (NumberFormatException malformed) {
                    current = option.min;
                }
                contents.addView(ui.slider(Texts.of(this, option.title), Texts.of(this, option.hint),
                    option.min, option.max, option.step, Math.max(option.min, Math.min(option.max, current)),
                    option.unit,
                    amount -> State.put(this, "choices", key, Integer.toString(amount))));
            } else if ("choice".equals(option.type)) {
                contents.addView(ui.settingTitle(Texts.of(this, option.title)));
                String hint = Texts.of(this, option.hint);
                if (!hint.isEmpty()) {
                    contents.addView(ui.label(hint, 12, ui.muted));
                }
                // More than three alternatives collapse behind a picker.
                if (option.choices.size() > DROPDOWN_FROM) {
                    // A value that is not among the alternatives shows the first one.
                    int current = Math.max(0, option.choices.indexOf(value));
                    contents.addView(ui.choice(Texts.of(this, option.choiceTitles.get(current)) + "  \u25be",
                        null, true, true, () -> chooseOption(option, key, current)));
                } else {
                    for (int choice = 0; choice < option.choices.size(); choice++) {
                        String alternative = option.choices.get(choice);
                        contents.addView(ui.choice(Texts.of(this, option.choiceTitles.get(choice)), null,
                            alternative.equals(value), true, () -> {
                                // Stored, then only the options are rebuilt, so the mark moves to
                                // the new choice.
                                State.put(this, "choices", key, alternative);
                                refresh(72);
                            }));
                    }
                }
            } else {
                // Any other type is edited as text; the row shows the value, or the hint while the
                // value is empty.
                contents.addView(ui.choice(Texts.of(this, option.title),
                    value.isEmpty() ? Texts.of(this, option.hint) : value, false, true,
                    () -> editText(option, key, value)));
            }
        }
        // The diagnostics page always offers copying the diagnostics report.
        if (sections[PAGE_DIAGNOSTICS] == null) {
            sections[PAGE_DIAGNOSTICS] = section(optionPages[PAGE_DIAGNOSTICS], 72);
        }
        sections[PAGE_DIAGNOSTICS].addView(ui.buttons(ui.button(Texts.t(this, 171),
            Ui.SECONDARY, this::copyDiagnostics)));
        // The copy's note shows under its button, on the page where it was pressed.
        attach(sections[PAGE_DIAGNOSTICS], notice(72));
        // One hint line, under the first page section that exists.
        String footer = Texts.of(this, spec.optionsHint);
        if (!footer.isEmpty()) {
            for (int index = 0; index < PAGES.length; index++) {
                if (sections[index] != null) {
                    TextView hint = ui.label(footer, 13, ui.muted);
                    hint.setPadding(0, ui.dp(14), 0, 0);
                    sections[index].addView(hint);
                    break;
                }
            }
        }
    }

    /** Single-choice dialog for options with many alternatives. */
    private void chooseOption(Spec.Option option, String key, int current) {
        // Titles are index-aligned with option.choices, and the dialog stores the value at the
        // tapped index.
        String[] names = new String[option.choices.size()];
        for (int choice = 0; choice < names.length; choice++) {
            names[choice] = Texts.of(this, option.choiceTitles.get(choice));
        }
        ui.show(ui.dialog()
            .setTitle(Texts.of(this, option.title))
            .setSingleChoiceItems(names, current, (dialog, index) -> {
                State.put(this, "choices", key, option.choices.get(index));
                dialog.dismiss();
                refresh(72);
            })
            .setNegativeButton(Texts.t(this, 23), null));
    }

    private void editText(Spec.Option option, String key, String value) {
        EditText input = new EditText(this);
        input.setText(value);
        input.setSingleLine(false);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ui.show(ui.dialog()
            .setTitle(Texts.of(this, option.title))
            .setMessage(Texts.of(this, option.hint))
            .setView(input)
            .setPositiveButton(Texts.t(this, 24), (dialog, which) -> {
                // The text is trimmed before it is stored, so surrounding spaces and newlines are
                // dropped.
                State.put(this, "choices", key, input.getText().toString().trim());
                refresh(72);
            })
            .setNegativeButton(Texts.t(this, 23), null));
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** Textures are converted in the folder of the distribution's first part. */
    private File textureRoot() {
        // Assumes the selected distribution has at least one part.
        Spec.Part part = selected.parts.get(0);
        return Install.folder(this, spec, selected, part);
    }

    /** Binds scan results to one distribution, one folder and one mount, so a late result is not shown for another. */
    private String textureSourceKey() {
        // For example, "id\n/path/to/game\n" for an unmounted part; mounting the part changes the
        // key and invalidates the scan.
        return selected.id + "\n" + textureRoot().getAbsolutePath() + "\n"
            + Install.mount(this, selected, selected.parts.get(0));
    }

    /** Runs with the mount index and archive descriptor, or with null and -1 when the part is not mounted. */
    private interface TextureOperation<T> { T run(File index, int descriptorOrMinusOne); }

    private void textureScanFinished(String key, long epoch, TextureBackend.Scan result) {
        // Drops the result without touching textureScanning, which runJob already reset.
        if (epoch != textureEpoch) {
            // A job started since then makes this result stale.
            return;
        }
        textureScanning = false;
        // A result for an older key is discarded. The refresh then starts a scan for the current
        // key, since textureScanning is now false.
        if (key.equals(textureSource)) {
            textureScan = result;
        }
        refresh(98, 59);
    }

    private <T> T withTextureArchive(Spec.Distribution distribution, TextureOperation<T> operation)
        throws IOException {
        Spec.Part part = distribution.parts.get(0);
        String mounted = Install.mount(this, distribution, part);
        // Unmounted: the operation gets null and -1, and no descriptor is opened.
        if (mounted.isEmpty()) {
            return operation.run(null, -1);
        }
        File index = Install.index(this, distribution, part);
        // The stored origin is a content URI or a plain path, as written by mount().
        ParcelFileDescriptor descriptor = mounted.startsWith("content:")
            ? getContentResolver().openFileDescriptor(Uri.parse(mounted), "r")
            : ParcelFileDescriptor.open(new File(mounted), ParcelFileDescriptor.MODE_READ_ONLY);
        // The descriptor is closed when the operation returns, so the operation must not keep the
        // raw fd beyond that.
        try (ParcelFileDescriptor open = descriptor) {
            if (open == null) throw new IOException("Cannot open game archive");
            return operation.run(index, open.getFd());
        }
    }

    private void refreshTextures(boolean enabled) {
        texturesBox.removeAllViews();
        // The holder stays empty without a backend or before the GPU is known, so the badge never
        // shows an unknown state here.
        if (spec.textureBackend.isEmpty() || gpu == null) {
            return;
        }
        LinearLayout card = section(texturesBox, 98);
        if (initializing) {
            return;
        }
        // Scans and conversions only run on a distribution whose files are complete.
        if (!Install.ready(this, spec, selected)) {
            return;
        }
        if (textures == null) {
            try {
                // A backend that cannot be loaded is logged and the section shows only its
                // heading.
                textures = (TextureBackend) Class.forName(spec.textureBackend).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException | LinkageError unusable) {
                Log.w(TAG, "textures: " + unusable);
                return;
            }
        }

        String key = textureSourceKey();
        if (!key.equals(textureSource)) {
            // A different source: the old result does not apply.
            textureSource = key;
            textureScan = null;
            note(98, null, false);
        }
        // A scan starts only when none is in flight and actions are enabled. The engine, folder
        // and epoch are captured, so later changes do not affect it.
        if (textureScan == null) {
            if (!textureScanning && enabled) {
                File folder = textureRoot();
                TextureBackend engine = textures;
                long epoch = textureEpoch;
                textureScanning = true;
                background(() -> engine.scan(folder), result -> textureScanFinished(key, epoch, result), failure -> {
                    // A failing scan becomes a result with a failure text, so textureScanFinished
                    // still clears the scanning state.
                    TextureBackend.Scan result = new TextureBackend.Scan();
                    result.failure = failure.getMessage() != null
                        ? failure.getMessage() : failure.toString();
                    textureScanFinished(key, epoch, result);
                });
            }
            return; // scanning: the line under the heading already says so
        }
        TextureBackend.Scan scan = textureScan;
        boolean converted = scan.converted != 0;
        if (scan.failure != null) {
            // The failure shows as an error with a rescan button, in place of the usual rows.
            note(98, scan.failure, true);
            return;
        }
        if (converted) {
            // The size shown is scan.convertedBytes, for the format named by the converted flag.
            card.addView(ui.label(Texts.fmt(this, 102,
                scan.converted == 2 ? "ASTC" : "ETC2", Texts.size(this, scan.convertedBytes)),
                14, ui.text));
            if (scan.originalsRemoved) {
                card.addView(ui.label(Texts.t(this, 154), 13, ui.muted));
            }
            // Removing the kept originals frees space; undoing needs them.
            List<TextView> buttons = new ArrayList<>();
            // Removing originals is offered only when there are some to remove, and it is
            // confirmed first.
            if (scan.removable > 0) {
                buttons.add(ui.button(Texts.fmt(this, 152,
                    Texts.size(this, scan.removable)), Ui.SECONDARY,
                    () -> ui.show(ui.dialog()
                        .setTitle(Texts.t(this, 98))
                        .setMessage(Texts.fmt(this, 153,
                            Texts.size(this, scan.removable)))
                        .setPositiveButton(Texts.t(this, 31), (d, w) ->
                            startTextures(TEX_REMOVE_ORIGINALS))
                        .setNegativeButton(Texts.t(this, 23), null))));
            }
            // Undo needs the originals, so it is only offered while they were kept.
            if (!scan.originalsRemoved) {
                buttons.add(ui.button(Texts.t(this, 101), Ui.SECONDARY,
                    () -> startTextures(0)));
            }
            for (TextView button : buttons) Ui.enable(button, enabled);
            if (!buttons.isEmpty()) {
                card.addView(ui.buttons(buttons.toArray(new TextView[0])));
            }
            return;
        }
        if (Boolean.TRUE.equals(dxtSupport())) {
            // The renderer handles these textures natively; nothing to convert.
            return;
        }
        // A scan that found no textures gets a single line and no buttons.
        if (scan.textures == 0) {
            card.addView(ui.label(Texts.t(this, 126), 13, ui.muted));
            return;
        }
        card.addView(ui.label(Texts.t(this, 99), 13, ui.muted));
        // The estimated flag selects a different text for the same count and size.
        card.addView(ui.label(Texts.fmt(this,
            scan.estimated ? 164 : 103,
            scan.textures, Texts.size(this, scan.bytes)), 14, ui.text));
        // ASTC is offered only where the GPU supports it.
        List<TextView> buttons = new ArrayList<>();
        if (gpu.astc) buttons.add(ui.button(Texts.fmt(this, 100, "ASTC"),
            Ui.SECONDARY, () -> startTextures(2)));
        buttons.add(ui.button(Texts.fmt(this, 100, "ETC2"),
            Ui.SECONDARY, () -> startTextures(1)));
        for (TextView button : buttons) Ui.enable(button, enabled);
        card.addView(ui.buttons(buttons.toArray(new TextView[0])));
    }

    /** Format 0 undoes, TEX_REMOVE_ORIGINALS removes kept originals, any other value converts to that format. */
    private void startTextures(int format) {
        // Root, distribution and engine are captured at click time, so a later selection change
        // does not redirect the job.
        File root = textureRoot();
        Spec.Distribution distribution = selected;
        TextureBackend engine = textures;
        confirmJob(new Work.Job(98, Texts.t(this, 39), root) {
                @Override
                void work() throws Exception {
                    // Polls the backend for progress while it works.
                    Thread progress = new Thread(() -> {
                            while (!finished) {
                                long[] state = engine.progress();
                                // The backend's array is read as [items done, items total, bytes
                                // done, bytes total]; shorter or null arrays are ignored.
                                if (state != null && state.length >= 4) {
                                    done = state[2];
                                    total = state[3];
                                    itemsDone = state[0];
                                    itemsTotal = state[1];
                                }
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException stopped) {
                                    return;
                                }
                            }
                        }, "texture-progress");
                    progress.start();
                    // 0 undoes, TEX_REMOVE_ORIGINALS removes the originals, and any other format
                    // converts using all available processors and the archive of a mounted first
                    // part.
                    int result = format == 0
                        ? engine.undo(root)
                        : format == TEX_REMOVE_ORIGINALS
                            ? engine.removeOriginals(root)
                            : LauncherActivity.this.<Integer>withTextureArchive(distribution, (index, descriptor) ->
                                engine.convert(root, format,
                                    Runtime.getRuntime().availableProcessors(), index, descriptor));
                    // Interrupts the poller, which would otherwise keep running until the finished
                    // flag is set.
                    progress.interrupt();
                    // check() is called once the backend has returned, before its result code is
                    // judged.
                    check();
                    // A nonzero return becomes Failure 10 with the backend's own message.
                    if (result != 0) throw new Failure(10, engine.message());
                }
            });
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** Offered only when a cleanup category applies to this distribution and its files are ready. */
    private void refreshSpace(boolean enabled) {
        space.removeAllViews();
        if (initializing) {
            return;
        }
        boolean applies = false;
        for (Spec.Category category : spec.categories) {
            // A category applies when it names no part or names a part of the selected
            // distribution.
            applies |= category.part.isEmpty() || selected.part(category.part) != null;
        }
        if (!applies || !Install.ready(this, spec, selected)) {
            return; // scanning and deleting assume folders that may not exist
        }
        // The card holds the scan button only; the listing appears in a dialog after the scan.
        LinearLayout card = section(space, 74);

        TextView cleanup = ui.button(Texts.t(this, 75), Ui.SECONDARY, this::scanCleanup);
        card.addView(ui.buttons(cleanup));
        Ui.enable(cleanup, enabled);
    }

    private void scanCleanup() {
        // Busy in the space section (74), so the note appears under it and its button is hidden.
        setBusy(74, Texts.t(this, 76));
        background(() -> {
            List<Cleanup.Plan> scanned = new ArrayList<>();
            // The scan runs on a background thread over the selected distribution's parts.
            for (Spec.Part part : selected.parts) {
                if (!Install.mount(this, selected, part).isEmpty()) {
                    continue; // a mounted part has nothing loose to delete
                }
                List<Spec.Category> remove = new ArrayList<>();
                for (Spec.Category category : spec.categories) {
                    // A category with an empty part applies to every part.
                    if (category.part.isEmpty() || category.part.equals(part.id)) {
                        remove.add(category);
                    }
                }
                // One plan per unmounted part that has applicable categories.
                if (!remove.isEmpty()) {
                    scanned.add(Cleanup.scan(Install.folder(this, spec, selected, part), remove));
                }
            }
            return scanned;
        }, plans -> {
            setBusy(null);
            List<Cleanup.Entry> all = new ArrayList<>();
            long bytes = 0;
            for (Cleanup.Plan plan : plans) {
                all.addAll(plan.files);
                bytes += plan.bytes;
            }
            // Nothing found is reported as a plain note, not a dialog.
            if (all.isEmpty()) {
                note(74, Texts.t(this, 77), false);
                return;
            }
            // A summary per category, then every file, so what gets deleted is known up front.
            StringBuilder listing = new StringBuilder(withNotificationNote(
                Texts.fmt(this, 78, all.size(), Texts.size(this, bytes))))
                .append('\n');
            for (Spec.Category category : spec.categories) {
                int count = 0;
                long categoryBytes = 0;
                for (Cleanup.Plan plan : plans) {
                    for (Cleanup.Entry entry : plan.files) {
                        // Relative to the plan's root plus the separator: root "/g" and file
                        // "/g/a/b.log" give "a/b.log".
                        String relative = entry.file.getAbsolutePath().substring(
                            plan.root.getAbsolutePath().length() + 1);
                        // A file is counted at most once per category, but it can count in several
                        // categories.
                        for (Glob glob : category.globs) {
                            if (glob.matches(relative)) {
                                categoryBytes += entry.size;
                                count++;
                                break;
                            }
                        }
                    }
                }
                if (count > 0) {
                    listing.append("\n\u2022 ").append(Texts.of(this, category.title))
                    .append(" \u2014 ").append(count).append(", ").append(Texts.size(this, categoryBytes));
                }
            }
           // Every file is listed in full after the summaries, so the dialog shows exactly what
           // will be deleted.
           for (Cleanup.Plan plan : plans) {
                for (Cleanup.Entry entry : plan.files) {
                    listing.append("\n").append(entry.file.getAbsolutePath().substring(
                    plan.root.getAbsolutePath().length() + 1));
                }
            }
            ScrollView scroll = new ScrollView(this);
            TextView text = ui.label(listing.toString(), 13, ui.text);
            text.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
            scroll.addView(text);
            ui.show(ui.dialog()
                .setTitle(Texts.t(this, 75))
                .setView(scroll)
                .setPositiveButton(Texts.t(this, 31),
                    (dialog, which) -> deletePlans(plans))
                .setNegativeButton(Texts.t(this, 23), null));
        }, failure -> {
            setBusy(null);
            note(74, Texts.failure(this, Failure.of(failure)), true);
        });
    }

    /** Several plans run as one job behind one progress bar. */
    private void deletePlans(List<Cleanup.Plan> plans) {
        List<Cleanup.Entry> all = new ArrayList<>();
        for (Cleanup.Plan plan : plans) {
            all.addAll(plan.files);
        }
        // A single plan runs as a plain Cleanup.Job.
        if (plans.size() == 1) {
            startJob(new Cleanup.Job(this, plans.get(0)));
            return;
        }
        // Several plans run under one job for section 74, named after the first plan's root.
        startJob(new Work.Job(74, Texts.t(this, 37), plans.get(0).root) {
                @Override
                void work() throws Exception {
                    for (Cleanup.Plan plan : plans) {
                        // Totals are summed before any deletion, so the bar has a fixed total from
                        // the start.
                        total += plan.bytes;
                        itemsTotal += plan.files.size();
                    }
                    for (Cleanup.Plan plan : plans) {
                        check();
                        // Reuses the single-plan worker.
                        Cleanup.Job part = new Cleanup.Job(LauncherActivity.this, plan);
                        // Each plan's worker runs inline on this job's thread, and its counts are
                        // added afterwards.
                        part.work();
                        done += part.done;
                        itemsDone += part.itemsDone;
                    }
                }
            });
    }

    /** True while an update check is in flight. */
    private boolean checking;

    private void checkUpdates(boolean manual) {
        if (checking || !spec.updates) {
            return;
        }
        checking = true;
        // The old note is cleared and About is rebuilt so the button shows the check running.
        note(80, null, false);
        refreshAbout();
        background(() -> Updates.check(this), info -> {
            checking = false;
            if (manual) {
                // A manual check reports "nothing new"; an automatic one only rebuilds the
                // sections.
                note(80, Updates.available(this) == null
                    ? Texts.t(this, 89) : null, false);
            }
            refresh(80, 90);
        }, failure -> {
            checking = false;
            if (manual) {
                // Failures are shown only for a manual check, with the exception's message.
                note(80, Texts.fmt(this, 94,
                    failure.getMessage()), true);
            }
            refresh(80, 90);
        });
    }

    private void refreshUpdate() {
        update.removeAllViews();
        // Nothing is shown when updates are disabled or no offer is known.
        Updates.Info offer = spec.updates ? Updates.available(this) : null;
        if (offer == null) {
            return;
        }
        LinearLayout card = ui.card(update);
        // Section 90's notes, for example a link that could not be opened, show on this card.
        attach(card, notice(90));

        updateOffer(card, offer, 90);
    }

    /** Update offer, shown both on the game page and under About. */
    private void updateOffer(LinearLayout card, Updates.Info offer, int noteSection) {
        // The offered version is named next to the installed one.
        card.addView(ui.label(
            Texts.fmt(this, 90, offer.versionName, Updates.installedName(this)),
            16, ui.accent));

        // Warn when the update is signed by someone else.
        if (!Updates.sameSigner(this, offer)) {
            card.addView(ui.label(Texts.t(this, 95), 13, ui.error));
        }
        List<TextView> buttons = new ArrayList<>();

        // The download button carries the size when the offer states one.
        if (!offer.apkUrl.isEmpty()) {
            buttons.add(ui.button(Texts.t(this, 91)
                + (offer.size > 0 ? " \u00b7 " + Texts.size(this, offer.size) : ""),
                Ui.SECONDARY, () -> open(offer.apkUrl, noteSection)));
        }
        if (!offer.notes.isEmpty()) {
            buttons.add(ui.button(Texts.t(this, 92), Ui.SECONDARY, () -> showNotes(offer)));
        }
        buttons.add(ui.button(Texts.t(this, 93), Ui.QUIET, () -> {
            // Skipping is stored by version code, and both places showing the offer are rebuilt.
            Updates.skip(this, offer.versionCode);
            refresh(80, 90);
        }));

        card.addView(ui.buttons(buttons.toArray(new TextView[0])));
    }

    private void showNotes(Updates.Info offer) {
        ScrollView scroll = new ScrollView(this);
        // Strips "**" and "## " so the notes read as plain text.
        TextView text = ui.label(offer.notes.replace("**", "").replace("## ", ""), 14, ui.text);
        text.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
        text.setTextIsSelectable(true);
        scroll.addView(text);

        AlertDialog.Builder dialog = ui.dialog()
            .setTitle(offer.versionName)
            .setView(scroll)
            .setPositiveButton(Texts.t(this, 24), null);
        // The release page button appears only when the offer links one.
        if (!offer.page.isEmpty()) {
            dialog.setNeutralButton(Texts.t(this, 83), (w, opened) -> open(offer.page, 90));
        }
        ui.show(dialog);
    }

    private void open(String url) {
        // Without a section, failures show in About (80).
        open(url, 80);
    }

    private void open(String url, int noteSection) {
        try {
            // Only browsable handlers are asked to open the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException none) {
            // Without a browser, show the URL so it can be copied.
            note(noteSection, url, true);
        }
    }

    /** Version, project links, update controls, language and licenses. */
    private void refreshAbout() {
        about.removeAllViews();
        // About is always rebuilt as a whole, since its content is small.
        LinearLayout card = section(about, 80);

        // Selectable so the exact build can be copied.
        TextView version = ui.label(versionLine(), 14, ui.text);

        version.setTextIsSelectable(true);
        card.addView(version);

        if (!spec.github.isEmpty()) {
            // The repository link and both buttons lead to spec.githubUrl; a spec without a
            // repository shows none of them.
            TextView repository = ui.label("github.com/" + spec.github, 14, ui.accent);
            repository.setOnClickListener(view -> open(spec.githubUrl("")));
            card.addView(repository);
            List<TextView> links = new ArrayList<>();
            links.add(ui.button(Texts.t(this, 82), Ui.SECONDARY, () -> open(spec.githubUrl(""))));
            links.add(ui.button(Texts.t(this, 83), Ui.SECONDARY,
                () -> open(spec.githubUrl("/releases"))));
            card.addView(ui.buttons(links.toArray(new TextView[0])));
        }
        if (spec.updates) {
            // While a check runs the button shows the checking text and is disabled.
            TextView check = ui.button(Texts.t(this,
                checking ? 88 : 87), Ui.SECONDARY,
                () -> checkUpdates(true));
            Ui.enable(check, !checking);
            card.addView(ui.buttons(check));

            // An offer is shown under About too, but not while a check is running.
            Updates.Info offer = checking ? null : Updates.available(this);
            if (offer != null) {
                updateOffer(card, offer, 80);
            }
            // Stores the automatic-check preference as "1" or "0".
            card.addView(ui.toggle(Texts.t(this, 96), null,
                Updates.automatic(this),
                enabled -> State.put(this, "choices", "updates.auto", enabled ? "1" : "0")));
        }

        // Offered only when there is more than one language to choose.
        if (spec.languages.size() > 1) {
            String language = State.get(this, "choices", "language", "");
            // An empty choice shows the follow-system text, any other code in upper case, such as
            // "DE".
            TextView languageButton = ui.button(Texts.t(this, 85) + ": "
                    + (language.isEmpty() ? Texts.t(this, 86) : language.toUpperCase(Locale.ROOT)),
                    Ui.SECONDARY, this::chooseLanguage);
            card.addView(ui.buttons(languageButton));
        }
        List<Spec.License> licenses = licenses();
        if (!licenses.isEmpty()) {
            card.addView(ui.buttons(ui.button(Texts.t(this, 84), Ui.SECONDARY,
                () -> showLicenses(licenses))));
        }
    }

    /** Copies a diagnostics report: distribution, GPU, renderer, texture state and the last error. */
    private void copyDiagnostics() {
        // Puts GPU name, vendor, GLES DXT answer and Vulkan version on one line, or "not checked"
        // before the GPU scan.
        String gpuLine = gpu == null ? "not checked"
            : gpu.renderer + " (" + gpu.vendor + "); GLES DXT=" + (gpu.probed ? Boolean.toString(gpu.s3tc) : "unknown") + "; Vulkan=" + Gpu.version(gpu.vulkan);
        String mode = effectiveRenderer(selected);
        boolean copied = Diagnostics.copy(this, Diagnostics.report(
            this, Texts.of(this, selected.title), gpuLine,
            mode == null ? "not checked" : mode, textureState(), lastError));
        // The result shows in the options section's note, which refreshOptions places under the
        // copy button.
        note(72, Texts.t(this, copied ? 172 : 173), !copied);
    }

    /**
     * Language choice; the first entry follows the system. The Activity is recreated so the new language applies
     * everywhere.
     */
    private void chooseLanguage() {
        List<String> codes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The empty code comes first and means following the system.
        codes.add("");
        names.add(Texts.t(this, 86));
        for (String code : spec.languages) {
            // Codes for which Texts.index returns 0 are skipped, except "en".
            if (Texts.index(code) == 0 && !"en".equals(code)) {
                continue;
            }
            codes.add(code);
            // Each language is named in itself: "de" shows as "Deutsch".
            names.add(new Locale(code).getDisplayLanguage(new Locale(code)));
        }
        ui.show(ui.dialog()
            .setTitle(Texts.t(this, 85))
            .setItems(names.toArray(new String[0]), (dialog, chosen) -> {
                State.put(this, "choices", "language", codes.get(chosen));
                // Text caches are reset and the Activity is recreated, so every view is rebuilt in
                // the new language.
                Texts.reset();
                recreate();
            }));
    }

    /** License assets named in the spec plus everything under licenses/, as far as they exist. */
    private List<Spec.License> licenses() {
        List<Spec.License> present = new ArrayList<>();
        AssetManager assets = getAssets();
        List<Spec.License> wanted = new ArrayList<>(spec.licenses);
        boolean withDefault = false;
        for (Spec.License license : wanted) {
            // The default licenses/ folder is added unless the spec already lists it.
            withDefault |= license.path.equals("licenses/");
        }
        if (!withDefault) {
            wanted.add(new Spec.License("licenses/", null));
        }
        for (Spec.License license : wanted) {
            try {
                if (license.path.endsWith("/")) {
                    String directory = license.path.substring(0, license.path.length() - 1);
                    // A directory entry expands into one untitled license per file found.
                    String[] names = assets.list(directory);
                    if (names != null) {
                        for (String name : names) {
                            present.add(new Spec.License(directory + "/" + name, null));
                        }
                    }
                } else {
                    // A named file counts only if it can be opened; missing ones are left out.
                    assets.open(license.path).close();
                    present.add(license);
                }
            } catch (IOException missing) {
                // Missing files are left out.
            }
        }
        return present;
    }

    /** The listing names a license by its title, or else by its file name without extension. */
    private String licenseTitle(Spec.License license) {
        String titled = Texts.of(this, license.title);
        if (!titled.isEmpty()) {
            return titled;
        }
        // For example, "licenses/apache.txt" gives "apache". A dot at position 0, as in ".hidden",
        // keeps the whole name.
        String file = license.path.substring(license.path.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        return dot > 0 ? file.substring(0, dot) : file;
    }

    private void showLicenses(List<Spec.License> licenses) {
        // Titles are index-aligned with licenses, and the tapped index picks the text to show.
        String[] titles = new String[licenses.size()];
        for (int index = 0; index < titles.length; index++) {
            titles[index] = licenseTitle(licenses.get(index));
        }
        ui.show(ui.dialog()
            .setTitle(Texts.t(this, 84))
            .setItems(titles, (dialog, chosen) -> {
                String text;
                try {
                    text = Spec.asset(this, licenses.get(chosen).path);
                } catch (IOException unreadable) {
                    // An unreadable asset shows its error message as the text.
                    text = unreadable.getMessage();
                }
                ScrollView scroll = new ScrollView(this);
                TextView body = ui.label(text, 12, ui.text);
                body.setTypeface(Typeface.MONOSPACE);
                body.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
                body.setTextIsSelectable(true);
                scroll.addView(body);
                ui.show(ui.dialog()
                    .setTitle(titles[chosen])
                    .setView(scroll)
                    .setPositiveButton(Texts.t(this, 24), null));
            }));
    }

    /**
     * Extracts the archive's compressed entries into a sidecar folder, checks each against its CRC, writes the index
     * and then records the mount.
     */
    private final class MountJob extends Work.Job {
        /**
         * The job owns zip and closes it when work ends.
         */
        final Zip zip;
        final Install.ArchivePart part;
        final File index;
        final File sidecar;
        final Runnable record;

        MountJob(Zip zip, Install.ArchivePart part, File index, File sidecar, Runnable record) {
            super(Texts.t(LauncherActivity.this, 38), sidecar);
            this.zip = zip;
            this.part = part;
            this.index = index;
            this.sidecar = sidecar;
            this.record = record;
            // The total is the compressed size, the same figure askImport checks against the mount
            // limit.
            total = part.compressed;
        }

        @Override
        void work() throws IOException {
            try {
                // StoredArchive.plan decides which entries are stored and which are compressed,
                // for the part's root and needed files.
                StoredArchive.Plan plan = StoredArchive.plan(zip, part.root, part.part.needed);
                if (sidecar.exists()) {
                    // A leftover sidecar from an earlier mount is removed before extracting, so no
                    // old files remain in it.
                    Install.delete(sidecar);
                }
                // One 1 MiB buffer is reused for every entry.
                byte[] buffer = new byte[1 << 20];
                for (StoredArchive.Item item : plan.items) {
                    if (item.stored()) {
                        // Stored entries are read from the archive itself and are not extracted.
                        continue;
                    }
                    // The entry path shows after the progress text in the watcher.
                    file = item.path;
                    File target = new File(sidecar, item.path);
                    if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                        // A folder that cannot be created fails with Failure 9 and the folder's
                        // path.
                        throw new Failure(9, target.getParent());
                    }
                    CRC32 crc = new CRC32();
                    try (InputStream in = zip.open(item.entry); OutputStream out = new FileOutputStream(target)) {
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            // Checked before every write, so a stop takes effect within one
                            // buffer's worth of data.
                            check();
                            out.write(buffer, 0, length);
                            crc.update(buffer, 0, length);
                            done += length;
                        }
                    }
                    // Each extracted file is checked against the archive's CRC.
                    if (crc.getValue() != item.entry.crc) {
                        throw new Failure(7, item.path);
                    }
                }
                // The index is written only after every entry passed its CRC check, with the
                // archive's length and fingerprint.
                StoredArchive.writeIndex(plan, zip.length(), StoredArchive.fingerprint(zip), index);
                // The mount is recorded last; any failure above leaves no record.
                record.run();
            } finally {
                // The archive is closed whatever the outcome, since the job took it over from the
                // pending fields.
                closeQuietly(zip);
            }
        }
    }
}
