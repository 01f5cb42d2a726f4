/*
 * Runs a launcher window that checks a remote version string, downloads and unpacks a new client
 * archive when it differs from the installed one, and then starts the client executable. start
 * sets up the process-wide globals, builds the form and raises appstart, which prepares the UI and
 * kicks off CheckVersion. CheckVersion chains resumable subs: a version text fetch, a promo image
 * download, and, when needed, a client download. Both downloads go through
 * DownloadAndTrackProgress, which runs TrackProgress next to the HTTP job to poll the temp file
 * size. All widgets and state are static fields shared by the event handlers and these state
 * machines.
 */
package com.melretia.aluncher;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.object.JavaObject;
import anywheresoftware.b4j.objects.ButtonWrapper;
import anywheresoftware.b4j.objects.Form;
import anywheresoftware.b4j.objects.FxBA;
import anywheresoftware.b4j.objects.ImageViewWrapper;
import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.LabelWrapper;
import anywheresoftware.b4j.objects.NodeWrapper;
import anywheresoftware.b4j.objects.NodeWrapper.MouseEventWrapper;

import b4j.example.cssutils;
import b4j.example.sd_ziplibray;

import javafx.application.Application;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class main extends Application {
    public static main mostCurrent = new main();
    /**
     * Every event raised here and every Sleep or WaitFor in the resumable subs goes through this
     * one FxBA, so they all resume on the same event loop.
     */
    public static BA ba = new FxBA("com.melretia.aluncher", "com.melretia.aluncher.main", null);
    public static Common __c;
    public static Form _mainform;
    /**
     * Where the mouse was pressed, in form coordinates. The drag handler subtracts it from the
     * screen position so the window moves with the cursor.
     */
    public static float _downx;
    public static float _downy;
    public static JFX _fx;
    public static ButtonWrapper _btnplay;
    public static ButtonWrapper _btnsupport;
    public static ButtonWrapper _btndiscord;
    public static LabelWrapper _txtprogress;
    /**
     * Installed client version as plain text. It is compared to the remote string by exact
     * equality, so any difference at all, even a formatting one, triggers a full client download.
     */
    public static String _clientversion;
    public static LabelWrapper _txtversion;
    public static ImageViewWrapper _imgprogress;
    public static LabelWrapper _txtpercent;
    public static ButtonWrapper _btnwebsite;
    public static ImageViewWrapper _imgpromo;
    public static LabelWrapper _txtlauncherver;
    public static cssutils _cssutils;
    public static httputils2service _httputils2service;

    static {
        // Registers this class's methods with ba so that raised events such as appstart can be
        // dispatched by name to the underscore-prefixed static methods.
        ba.loadHtSubs(main.class);
        if (ba.getClass().getName().endsWith("ShellBA")) {
				ba.raiseEvent2(null, true, "SHELL", false);
				ba.raiseEvent2(null, true, "CREATE", true, "com.melretia.aluncher.main", ba);
			}

        // Class-init defaults only. initializeProcessGlobals later replaces the widget fields with
        // fresh wrappers before appstart runs.
        __c = null;
        _mainform = null;
        _downx = 0.0F;
        _downy = 0.0F;
        _fx = null;
        _btnplay = null;
        _btnsupport = null;
        _btndiscord = null;
        _txtprogress = null;
        _clientversion = "";
        _txtversion = null;
        _imgprogress = null;
        _txtpercent = null;
        _btnwebsite = null;
        _imgpromo = null;
        _txtlauncherver = null;
        _cssutils = null;
        _httputils2service = null;
    }

    public static Class<?> getObject() {
        return main.class;
    }

    public static void main(String[] args) {
        Application.launch(args);
    }

    /**
     * JavaFX entry point. Globals must exist before the form is built and appstart is raised,
     * because appstart styles widget fields straight away.
     */
    public void start(Stage primaryStage) {
        try {
            // Turns off LCD subpixel text in the JavaFX renderer. It is set before any stage is
            // shown, so it applies to the whole window.
            System.setProperty("prism.lcdtext", "false");
            FxBA.application = this;

            Common.setDensity(Screen.getPrimary().getDpi());
            Common.LogDebug("Program started.");
            initializeProcessGlobals();

            Form form = new Form();
            // Fixes the window at 712 by 559. appstart then makes it non-resizable, so this stays
            // the final size.
            form.initWithStage(main.ba, primaryStage, 712.0D, 559.0D);
            main.ba.raiseEvent(null, "appstart", new Object[] { form, getParameters().getRaw().toArray(new String[0]) });

        } catch (Throwable e) {
            // Any failure during startup is printed and ends the process with exit code 1, not
            // leaving a half-built window open.
            BA.printException(e, true);
            System.exit(1);
        }
    }

    /**
     * Runs once on the FX thread after start. The order matters. The layout is loaded before the
     * widgets are styled. The version label is filled before the form is shown. CheckVersion
     * starts last and returns at its first wait, so the window appears while the checks go on.
     */
    public static String _appstart(Form _form, String[] _args) throws Exception {
        _mainform = _form;
        _mainform.getRootPane().LoadLayout(ba, "Layout1");
        _mainform.setResizable(false);
        _mainform.SetFormStyle("TRANSPARENT");
        // Alpha 0 in the form background, together with the TRANSPARENT style and the transparent
        // root pane, leaves only the layout's own nodes visible.
        _mainform.setBackColor(_fx.Colors.ARGB(0, 0, 0, 0));
        _cssutils._setbackgroundcolor((NodeWrapper.ConcreteNodeWrapper)AbsObjectWrapper.ConvertToWrapper(new NodeWrapper.ConcreteNodeWrapper(), _mainform.getRootPane().getObject()), (JFX.PaintWrapper)AbsObjectWrapper.ConvertToWrapper(new JFX.PaintWrapper(), _fx.Colors.Transparent));
        _btnplay.setStyle("-fx-background-color: none; -fx-background-image:url('" + File.GetUri(File.getDirAssets(), "BtnStart4.png") + "'); -fx-background-size: cover;");
        // Play stays disabled with the greyed image until uptodate enables it after a successful
        // check or update.
        _btnplay.setEnabled(false);
        _btnsupport.setMouseCursor(_fx.Cursors.HAND);
        _btndiscord.setMouseCursor(_fx.Cursors.HAND);
        _btnplay.setMouseCursor(_fx.Cursors.HAND);
        _btnwebsite.setMouseCursor(_fx.Cursors.HAND);
        _txtlauncherver.setText("Melretia Launcher v1.2");
        _loadversion();
        _mainform.Show();
        // Runs after Show so the cached promo image from an earlier run fills the form while the
        // new one downloads.
        _resetinfo();
        _checkversion();
        return "";
    }

    /**
     * A TRANSPARENT stage has no title bar, so the layout's own close and minimize buttons stand
     * in for the window controls.
     */
    public static String _btnclose_click() throws Exception {
        Common.ExitApplication();
        return "";
    }

    public static String _btndiscord_click() throws Exception {
        _fx.ShowExternalDocument("https://discord.gg/INVITE_CODE");
        return "";
    }

    public static String _btnminimize_click() throws Exception {
        JavaObject _j2 = null;
        _j2 = (JavaObject)AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _mainform);
        // Reaches the Form's underlying stage through reflection to call setIconified(true).
        _j2.GetFieldJO("stage").RunMethod("setIconified", new Object[]{true});
        return "";
    }

    /**
     * Starts the launch sequence and returns at once. The rest runs in ResumableSub_btnPlay_Click
     * over later event-loop turns.
     */
    public static void _btnplay_click() throws Exception {
        new main.ResumableSub_btnPlay_Click(null).resume(ba, null);
    }

    /**
     * The four mouse handlers swap the button background image: hover, pressed, and normal on exit
     * or release. Each rebuilds the full style string, so any other inline style on the button is
     * overwritten.
     */
    public static String _btnplay_mouseentered(MouseEventWrapper _eventdata) throws Exception {
        _btnplay.setStyle("-fx-background-color: none; -fx-background-image:url('" + File.GetUri(File.getDirAssets(), "BtnStart3.png") + "'); -fx-background-size: cover;");
        return "";
    }

    public static String _btnplay_mouseexited(MouseEventWrapper _eventdata) throws Exception {
        _btnplay.setStyle("-fx-background-color: none; -fx-background-image:url('" + File.GetUri(File.getDirAssets(), "BtnStart.png") + "'); -fx-background-size: cover;");
        return "";
    }

    public static String _btnplay_mousepressed(MouseEventWrapper _eventdata) throws Exception {
        _btnplay.setStyle("-fx-background-color: none; -fx-background-image:url('" + File.GetUri(File.getDirAssets(), "BtnStart2.png") + "'); -fx-background-size: cover;");
        return "";
    }

    public static String _btnplay_mousereleased(MouseEventWrapper _eventdata) throws Exception {
        _btnplay.setStyle("-fx-background-color: none; -fx-background-image:url('" + File.GetUri(File.getDirAssets(), "BtnStart.png") + "'); -fx-background-size: cover;");
        return "";
    }

    public static String _btnsupport_click() throws Exception {
        _fx.ShowExternalDocument("https://www.patreon.com/gameportal?fan_landing=true");
        return "";
    }

    public static String _btnwebsite_click() throws Exception {
        _fx.ShowExternalDocument("https://game-portal.example");
        return "";
    }

    /**
     * Fire and forget. Nothing waits on the check, and it reports results only through the UI
     * fields.
     */
    public static void _checkversion() throws Exception {
        new main.ResumableSub_CheckVersion(null).resume(ba, null);
    }

    public static void _complete(String _result) throws Exception {
    }

    /**
     * Each of these wrapper methods runs its sub up to its first Sleep or WaitFor, then hands back
     * a wrapper that callers wait on with the event name "complete". Here the result is a Boolean
     * success flag.
     */
    public static Common.ResumableSubWrapper _downloadandtrackprogress(String _url, String _sfile) throws Exception {
        ResumableSub_DownloadAndTrackProgress rsub = new ResumableSub_DownloadAndTrackProgress(null, _url, _sfile);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper)AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    public static void _jobdone(httpjob _j) throws Exception {
    }

    public static Common.ResumableSubWrapper _downloadclient() throws Exception {
        ResumableSub_DownloadClient rsub = new ResumableSub_DownloadClient(null);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper)AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    public static Common.ResumableSubWrapper _downloadreleasepic() throws Exception {
        ResumableSub_DownloadReleasePic rsub = new ResumableSub_DownloadReleasePic(null);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper)AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Resolves to the raw remote version text, or an empty string if the request failed or threw.
     */
    public static Common.ResumableSubWrapper _getlastmelretiaversion() throws Exception {
        ResumableSub_GetLastMelretiaVersion rsub = new ResumableSub_GetLastMelretiaVersion(null);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper)AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * Resolves to the response body of the URL as a string. Any HTTP failure or exception gives an
     * empty string, never an exception.
     */
    public static Common.ResumableSubWrapper _getsarapiurl(String _url) throws Exception {
        ResumableSub_GetSarApiURL rsub = new ResumableSub_GetSarApiURL(null, _url);
        rsub.resume(ba, null);
        return (Common.ResumableSubWrapper)AbsObjectWrapper.ConvertToWrapper(new Common.ResumableSubWrapper(), rsub);
    }

    /**
     * With no version file the client counts as version 1.0.0. The file content is trimmed, so
     * "2.1\n" becomes "2.1" and the label reads "v2.1".
     */
    public static String _loadversion() throws Exception {
        _clientversion = "1.0.0";
        if (File.Exists(File.getDirApp(), "client_info.esl")) {
            _clientversion = File.ReadString(File.getDirApp(), "client_info.esl").trim();
        }

        _txtversion.setText("v" + _clientversion);
        return "";
    }

    /**
     * Sets the window position to the cursor's screen position minus the press offset. For
     * example, pressing at x=40 and dragging to screen x=500 puts the window's left edge at 460,
     * so the grab point stays under the cursor.
     */
    public static String _mainform_mousedragged(MouseEventWrapper _eventdata) throws Exception {
        JavaObject _j = null;
        _j = (JavaObject)AbsObjectWrapper.ConvertToWrapper(new JavaObject(), _eventdata.getObject());
        // The screen coordinates come from the underlying JavaFX MouseEvent via reflection, since
        // getX and getY give form-relative values.
        _mainform.setWindowLeft(BA.ObjectToNumber(_j.RunMethod("getScreenX", (Object[])Common.Null)) - _downx);
        _mainform.setWindowTop(BA.ObjectToNumber(_j.RunMethod("getScreenY", (Object[])Common.Null)) - _downy);
        return "";
    }

    /**
     * Stores the press point in form coordinates for the drag handler.
     */
    public static String _mainform_mousepressed(MouseEventWrapper _eventdata) throws Exception {
        _downx = (float)_eventdata.getX();
        _downy = (float)_eventdata.getY();
        return "";
    }

    /**
     * Guards against running the process globals more than once. The flag is set before the calls
     * run, so a failure is wrapped in RuntimeException and never retried.
     */
    private static boolean processGlobalsRun;
    public static void initializeProcessGlobals() {
        if (main.processGlobalsRun == false) {
            main.processGlobalsRun = true;
            try {
                cssutils._process_globals();
                _process_globals();
                httputils2service._process_globals();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * Gives every widget field a non-null, unbound wrapper and resets the drag offsets and version
     * string.
     */
    public static String _process_globals() throws Exception {
        _mainform = new Form();
        _downx = 0.0F;
        _downy = 0.0F;
        _fx = new JFX();
        _btnplay = new ButtonWrapper();
        _btnsupport = new ButtonWrapper();
        _btndiscord = new ButtonWrapper();
        _txtprogress = new LabelWrapper();
        _clientversion = "";
        _txtversion = new LabelWrapper();
        _imgprogress = new ImageViewWrapper();
        _txtpercent = new LabelWrapper();
        _btnwebsite = new ButtonWrapper();
        _imgpromo = new ImageViewWrapper();
        _txtlauncherver = new LabelWrapper();
        return "";
    }
    /**
     * Clears the status text, hides the progress bar and, if an earlier run saved a promo image in
     * the app directory, shows it at once.
     */
    public static String _resetinfo() throws Exception {
        ImageViewWrapper.ImageWrapper _image = null;
        _txtprogress.setText("");
        _resetprogressbar();
        if (File.Exists(File.getDirApp(), "release_pic.png")) {
            _image = _fx.LoadImage(File.getDirApp(), "release_pic.png");
            _imgpromo.SetImage(_image.getObject());
        }

        return "";
    }
    public static String _resetprogressbar() throws Exception {
        _imgprogress.setVisible(false);
        _txtpercent.setText("0%");
        return "";
    }
    /**
     * Takes a fraction, where 1.0 means complete, and scales it to a 450 px bar. For 0.5 the width
     * is 225 and the text reads "50%".
     */
    public static String _setprogressbarpercent(double _percent) throws Exception {
        int _width = 0;
        int _maxwidth = 0;
        _maxwidth = 450;
        _width = (int)(_percent * _maxwidth);
        // Widths below one pixel, including zero and negative fractions, reset the bar to hidden
        // with "0%". For example, 0.001 gives a width of 0.45, which truncates to 0.
        if (_width < 1) {
            _resetprogressbar();
        } else {
            _imgprogress.setVisible(true);
            _imgprogress.setWidth(_width);
            // Shows the percentage rounded to two decimals. For example, 0.1234 gives 12.34 and
            // the text "12.34%".
            _txtpercent.setText(BA.NumberToString(Common.Round2(_percent * 100.0, 2)) + "%");
        }

        return "";
    }

    /**
     * The single-element array is a mutable flag shared with the caller. Setting _stop[0] to true
     * ends the polling loop on its next check.
     */
    public static void _trackprogress(httpjob _j, boolean[] _stop, int _taskid) throws Exception {
        new main.ResumableSub_TrackProgress(null, _j, _stop, _taskid).resume(ba, null);
    }

    /**
     * Marks the install as usable: full bar, status text, play enabled with the normal image.
     */
    public static String _uptodate() throws Exception {
        _txtprogress.setText("Melretia is up to date. Click PLAY to start the game!");
        _setprogressbarpercent(1.0);
        _btnplay.setEnabled(true);
        _btnplay.setStyle("-fx-background-color: none; -fx-background-image:url('" + File.GetUri(File.getDirAssets(), "BtnStart.png") + "'); -fx-background-size: cover;");
        return "";
    }

    /**
     * Each ResumableSub here is a state machine. Every resume call runs cases from the current
     * state until a Sleep or WaitFor stores the next state and returns. The matching timer or
     * event then calls resume again, with any result in the result array. Cases without a break
     * fall through on purpose. Parent is always null in this file, but every this.parent access
     * reaches a static field, which Java resolves without dereferencing.
     */
    public static class ResumableSub_btnPlay_Click extends BA.ResumableSub {
        public ResumableSub_btnPlay_Click(main parent) {
            this.parent = parent;
        }

        main parent;

        public void resume(BA ba, Object[] result) throws Exception {
            while(true) {
                switch(this.state) {
                    case -1:
                        return;
                    case 0:
                        this.parent._btnplay.setEnabled(false);
                        // The 100 ms pause lets the button's mouse-released restyle run before the
                        // disabled image is set below.
                        Common.Sleep(ba, this, 100);
                        this.state = 1;
                        return;
                    case 1:
                        this.parent._btnplay.setStyle("-fx-background-color: none; -fx-background-image:url('" + File.GetUri(File.getDirAssets(), "BtnStart4.png") + "'); -fx-background-size: cover;");
                        this.parent._txtprogress.setText("Starting Melretia...");
                        // Opens the client executable inside the folder CheckVersion unzips into,
                        // as a file URI, using the platform's default handler.
                        this.parent._fx.ShowExternalDocument(File.GetUri(File.getDirApp(), "melretia_client/Melretia/melretia.exe"));
                        // Give the game time to start before closing the launcher
                        Common.Sleep(ba, this, 15000);
                        this.state = 2;
                        return;
                    case 2:
                        this.state = -1;
                        Common.ExitApplication();
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Update check flow: fetch the version, then the promo image, then compare. An empty version
     * is treated as a failure. A different version downloads the client, unzips it and records the
     * new version. An equal version just enables play. For example, remote "1.1" against local
     * "1.0.0" takes the download path.
     */
    public static class ResumableSub_CheckVersion extends BA.ResumableSub {
        public ResumableSub_CheckVersion(main parent) {
            this.parent = parent;
        }

        main parent;
        /**
         * Remote version, trimmed. It is empty when the fetch failed.
         */
        String _version = "";
        boolean _success = false;
        ImageViewWrapper.ImageWrapper _bmp = null;
        sd_ziplibray _unzl = null;

        /**
         * Normal paths: states 0, 16, 17, 1, then 3 if the image arrived, then 4 into 6, 18, 7, 9,
         * 12 or 11, 12, or 14, 15.
         */
        public void resume(BA ba, Object[] result) throws Exception {
            while(true) {
                switch(this.state) {
                    case -1:
                        return;
                    case 0:
                        this.parent._txtprogress.setText("Checking for updates...");
                        this.parent._resetprogressbar();
                        // The answer arrives in state 16, which starts the promo image download
                        // before the version is compared.
                        Common.WaitFor("complete", ba, this, main._getlastmelretiaversion());
                        this.state = 16;
                        return;
                    case 1:
                        this.state = 4;
                        // The promo image result only decides whether the image is refreshed.
                        // Failure there never blocks the version check.
                        if (this._success) {
                            this.state = 3;
                        }
                        break;
                    case 3:
                        this.state = 4;
                        this._bmp = this.parent._fx.LoadImage(File.getDirApp(), "release_pic.png");
                        this.parent._imgpromo.SetImage(this._bmp.getObject());
                    case 4:
                        this.state = 15;
                        // An empty version string means the fetch failed. It lands in state 11 and
                        // shows the same failure message as a failed client download.
                        if (this._version.length() == 0) {
                            this.state = 11;
                        } else if (!this._version.equals(this.parent._clientversion)) {
                            this.state = 6;
                        } else {
                            this.state = 14;
                        }
                        break;
                    case 6:
                        this.state = 7;
                        Common.LogImpl("3655371", "Different Version Found!", 0);
                        // The Boolean result arrives in state 18, which falls through to the
                        // default case with state set to 7.
                        Common.WaitFor("complete", ba, this, main._downloadclient());
                        this.state = 18;
                        return;
                    case 7:
                        this.state = 12;
                        if (this._success) {
                            this.state = 9;
                        } else {
                            this.state = 11;
                        }
                        break;
                    case 9:
                        this.state = 12;
                        this.parent._txtprogress.setText("Download complete. Patching client...");
                        // Forces the bar to full, since TrackProgress may have stopped before its
                        // last poll reached 100%.
                        this.parent._setprogressbarpercent(1.0);
                        this._unzl = new sd_ziplibray();
                        this._unzl._initialize(ba);
                        // Unpacks the archive that DownloadClient saved as client.zip into the
                        // folder the play button launches from.
                        this._unzl._unzip("client.zip", "melretia_client");
                        // The version is written only after unzip returns. If unzip throws, the
                        // old version stays on record and the next launch downloads again.
                        File.WriteString(File.getDirApp(), "client_info.esl", this._version);
                        main._loadversion();
                        main._uptodate();
                        break;
                    case 11:
                        this.state = 12;
                        // Falls through to state 12 and then 15, so the sub ends with play still
                        // disabled.
                        this.parent._txtprogress.setText("Download failed. Please reopen the launcher to retry.");
                    case 12:
                        this.state = 15;
                        break;
                    case 14:
                        this.state = 15;
                        main._uptodate();
                    // Every branch passes through state 15, which ends the sub. Unlike the
                    // returning subs, it hands no value back.
                    case 15:
                        this.state = -1;
                        return;
                    case 16:
                        this.state = 1;
                        // Holds the value returned by the version lookup, an empty string on any
                        // HTTP error.
                        this._version = (String)result[0];
                        this._version = this._version.trim();
                        Common.WaitFor("complete", ba, this, main._downloadreleasepic());
                        this.state = 17;
                        return;
                    case 17:
                        this.state = 1;
                        // Success flag from DownloadReleasePic, checked in state 1.
                        this._success = (Boolean)result[0];
                        break;
                    case 18:
                        this.state = 7;
                        this._success = (Boolean)result[0];
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Downloads a URL into a file in the app directory while reporting progress. It starts the
     * job, waits for the HTTP service's task map to exist, finds this job's task id, then runs
     * TrackProgress with a shared stop flag. When jobdone arrives it stops the tracker, copies the
     * body to the target file on success, releases the job and returns the success flag.
     */
    public static class ResumableSub_DownloadAndTrackProgress extends BA.ResumableSub {
        public ResumableSub_DownloadAndTrackProgress(main parent, String _url, String _sfile) {
            this.parent = parent;
            this._url = _url;
            this._sfile = _sfile;
        }

        main parent;
        String _url;
        String _sfile;
        /**
         * The job is replaced in state 21 by the instance delivered with the jobdone event.
         */
        httpjob _j = null;
        Map _tasktojob = null;
        int _taskid = 0;
        int _id = 0;
        /**
         * The shared stop flag. It is written by this sub and read by TrackProgress.
         */
        boolean[] _stop = null;
        File.OutputStreamWrapper _out = null;
        BA.IterableList _keys;
        int _keyindex;
        int _keycount;

        public void resume(BA ba, Object[] result) throws Exception {
            while(true) {
                switch(this.state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        this.state = 1;
                        this._j = new httpjob();
                        // The job is created with this class as its event target, so its jobdone
                        // event can be awaited here.
                        this._j._initialize(ba, "", main.getObject());
                        this._j._download(this._url);
                        // A zero-length sleep yields one event-loop turn after starting the
                        // download so the HTTP service can register the task before the map is
                        // read in state 17.
                        Common.Sleep(ba, this, 0);
                        this.state = 17;
                        return;
                    case 1:
                        this.state = 4;
                        // Until the service's task map is initialized, the sub sleeps 30 ms and
                        // checks again (states 3, 18, 1).
                        if (!this.parent._httputils2service._taskidtojob.IsInitialized()) {
                            this.state = 3;
                        }
                        break;
                    case 3:
                        this.state = 1;
                        Common.Sleep(ba, this, 30);
                        this.state = 18;
                        return;
                    case 4:
                        this.state = 5;
                        this._taskid = 0;
                    case 5:
                        // Find the task id of this job so its temporary file can be measured
                        this.state = 12;
                        // Walks the task map's keys in states 19, 7, 8, 11 and 20, comparing each
                        // mapped job with this one. If no entry matches, taskid stays 0.
                        this._keys = this._tasktojob.Keys();
                        this._keyindex = 0;
                        this._keycount = this._keys.getSize();
                        this.state = 19;
                        break;
                    case 7:
                        this.state = 8;
                        break;
                    case 8:
                        this.state = 11;
                        // Compares the job stored under this key with this sub's job. A match
                        // records the id and jumps straight to state 12, ending the scan.
                        if (this._tasktojob.Get(this._id).equals(this._j)) {
                            this.state = 10;
                        }
                        break;
                    case 10:
                        this.state = 11;
                        // The task id is also the temp file's name in the service's temp folder,
                        // which is how TrackProgress measures bytes received.
                        this._taskid = this._id;
                        this.state = 12;
                        break;
                    case 11:
                        this.state = 20;
                        break;
                    case 12:
                        this.state = 13;
                        // A fresh flag for each download, so a finished download's tracker can
                        // never be revived by another.
                        this._stop = new boolean[]{false};
                        // Tracking starts before the wait, so polling runs alongside the download.
                        main._trackprogress(this._j, this._stop, this._taskid);
                        Common.WaitFor("jobdone", ba, this, this._j);
                        this.state = 21;
                        return;
                    case 13:
                        this.state = 16;
                        // Only a successful job writes the target file. On failure any earlier
                        // file of that name is left as it was.
                        if (this._j._success) {
                            this.state = 15;
                        }
                        break;
                    case 15:
                        this.state = 16;
                        // Opened with append set to false, so the downloaded body replaces any
                        // earlier file of the same name.
                        this._out = File.OpenOutput(File.getDirApp(), this._sfile, false);
                        File.Copy2(this._j._getinputstream().getObject(), this._out.getObject());
                        this._out.Close();
                    case 16:
                        this.state = -1;
                        // The job is released only after its input stream has been copied, and on
                        // both the success and failure paths.
                        this._j._release();
                        Common.ReturnFromResumableSub(this, this._j._success);
                        return;
                    case 17:
                        this.state = 1;
                        // Keeps the service's task map object for the key scan.
                        this._tasktojob = this.parent._httputils2service._taskidtojob;
                        break;
                    case 18:
                        this.state = 1;
                        break;
                    case 19:
                        this.state = 12;
                        // The key index runs from 0 to one below the key count. Once the keys run
                        // out without a match, control goes to state 12 with taskid still 0.
                        if (this._keyindex < this._keycount) {
                            this.state = 7;
                            this._id = (int)BA.ObjectToNumber(this._keys.Get(this._keyindex));
                        }
                        break;
                    case 20:
                        this.state = 19;
                        this._keyindex++;
                        break;
                    case 21:
                        this.state = 13;
                        // The job from the event result is used for the success check and the
                        // copy.
                        this._j = (httpjob)result[0];
                        // Stops the progress tracking loop
                        this._stop[0] = true;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Downloads the client archive into client.zip in the app directory and resolves to the
     * Boolean from DownloadAndTrackProgress.
     */
    public static class ResumableSub_DownloadClient extends BA.ResumableSub {
        public ResumableSub_DownloadClient(main parent) {
            this.parent = parent;
        }

        main parent;
        String _fileroute = "";
        int _rando = 0;
        boolean _success = false;

        public void resume(BA ba, Object[] result) throws Exception {
            while(true) {
                switch(this.state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        this.state = -1;
                        this._fileroute = "client.zip";
                        // The random query value gives each request a different URL, so a cached
                        // archive is not reused.
                        this._rando = Common.Rnd(0, 999999);
                        // The saved file name is fixed, and CheckVersion's unzip depends on that
                        // name.
                        Common.WaitFor("complete", ba, this, main._downloadandtrackprogress("https://game-portal.example/downloads/Melretia.zip?v=" + BA.NumberToString(this._rando), this._fileroute));
                        this.state = 1;
                        return;
                    case 1:
                        this.state = -1;
                        this._success = (Boolean)result[0];
                        Common.ReturnFromResumableSub(this, this._success);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Same flow as DownloadClient, but for the promo image. It overwrites release_pic.png, which
     * resetinfo and CheckVersion load. Because it uses the same tracker, the status shows the
     * "Downloading updates" text during this download too.
     */
    public static class ResumableSub_DownloadReleasePic extends BA.ResumableSub {
        public ResumableSub_DownloadReleasePic(main parent) {
            this.parent = parent;
        }

        main parent;
        String _fileroute = "";
        int _rando = 0;
        boolean _success = false;

        public void resume(BA ba, Object[] result) throws Exception {
            while(true) {
                switch(this.state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        this.state = -1;
                        this._fileroute = "release_pic.png";
                        this._rando = Common.Rnd(0, 999999);
                        Common.WaitFor("complete", ba, this, main._downloadandtrackprogress("https://game-portal.example/images/launcher_pic.png?v=" + BA.NumberToString(this._rando), this._fileroute));
                        this.state = 1;
                        return;
                    case 1:
                        this.state = -1;
                        this._success = (Boolean)result[0];
                        Common.ReturnFromResumableSub(this, this._success);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fetches a fixed version text file through GetSarApiURL and returns its body untrimmed.
     * CheckVersion trims it.
     */
    public static class ResumableSub_GetLastMelretiaVersion extends BA.ResumableSub {
        public ResumableSub_GetLastMelretiaVersion(main parent) {
            this.parent = parent;
        }

        main parent;
        String _baseurl = "";
        String _result = "";

        public void resume(BA ba, Object[] result) throws Exception {
            while(true) {
                switch(this.state) {
                    case -1:
                        Common.ReturnFromResumableSub(this, null);
                        return;
                    case 0:
                        this.state = -1;
                        this._baseurl = "https://www.game-portal.example/version.txt";
                        Common.WaitFor("complete", ba, this, main._getsarapiurl(this._baseurl));
                        this.state = 1;
                        return;
                    case 1:
                        this.state = -1;
                        // An empty string here means the lookup failed.
                        this._result = (String)result[0];
                        Common.ReturnFromResumableSub(this, this._result);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A download-as-string with emulated try/catch. While catchState is 11, any exception in the
     * job setup or the result checks sends control to state 11, which logs it. Every path ends in
     * state 12, which releases the job and returns the body, or an empty string.
     */
    public static class ResumableSub_GetSarApiURL extends BA.ResumableSub {
        public ResumableSub_GetSarApiURL(main parent, String _url) {
            this.parent = parent;
            this._url = _url;
        }

        main parent;
        String _url;
        String _resulturl = "";
        httpjob _j = null;

        public void resume(BA ba, Object[] result) throws Exception {
            while(true) {
                // The outer catch maps exceptions to catchState and records them as the last
                // exception. With catchState 0, meaning outside the protected region, they
                // propagate.
                try {
                    switch(this.state) {
                        case -1:
                            Common.ReturnFromResumableSub(this, null);
                            return;
                        case 0:
                            this.state = 1;
                            // The job is created before the protected region, so state 12 always
                            // has a non-null job to release, even after an exception.
                            this._resulturl = "";
                            this._j = new httpjob();
                        case 1:
                            this.state = 12;
                            // Entering the protected region. Writing state twice leaves 3 as the
                            // state that actually runs.
                            this.catchState = 11;
                            this.state = 3;
                            break;
                        case 3:
                            this.state = 4;
                            this.catchState = 11;
                            this._j._initialize(ba, "", main.getObject());
                            this._j._download(this._url);
                            Common.WaitFor("jobdone", ba, this, this._j);
                            this.state = 13;
                            return;
                        case 4:
                            this.state = 9;
                            // A completed but unsuccessful job logs its error message and leaves
                            // the result empty.
                            if (this._j._success) {
                                this.state = 6;
                            } else {
                                this.state = 8;
                            }
                            break;
                        case 6:
                            this.state = 9;
                            this._resulturl = this._j._getstring();
                            break;
                        case 8:
                            this.state = 9;
                            Common.LogImpl("31572874", this._j._errormessage, 0);
                        case 9:
                            this.state = 12;
                            break;
                        case 11:
                            this.state = 12;
                            this.catchState = 0;
                            // Logs the exception that the outer catch stored through
                            // setLastException, then falls into cleanup.
                            Common.LogImpl("31572877", BA.ObjectToString(Common.LastException(ba)), 0);
                        case 12:
                            this.state = -1;
                            this.catchState = 0;
                            // catchState is cleared before cleanup, so a failure in release or
                            // return is not routed back to state 11.
                            this._j._release();
                            Common.ReturnFromResumableSub(this, this._resulturl);
                            return;
                        case 13:
                            this.state = 4;
                            this._j = (httpjob)result[0];
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    if (this.catchState != 0) {
                        this.state = this.catchState;
                        ba.setLastException(e);
                        continue;
                    }

                    throw e;
                }
            }
        }
    }

    /**
     * Polling loop that turns the temp file size into status text and bar width every 100 ms. It
     * samples only after the job's output stream is open. It exits when the shared stop flag is
     * set, which is checked once per cycle, so one more 100 ms sleep can run after the download
     * ends.
     */
    public static class ResumableSub_TrackProgress extends BA.ResumableSub {
        public ResumableSub_TrackProgress(main parent, httpjob _j, boolean[] _stop, int _taskid) {
            this.parent = parent;
            this._j = _j;
            this._stop = _stop;
            this._taskid = _taskid;
        }

        main parent;
        httpjob _j;
        /**
         * Shared with DownloadAndTrackProgress, which sets element 0 once jobdone arrives.
         */
        boolean[] _stop;
        int _taskid;
        long _totallength = 0L;
        long _size = 0L;
        double _progress = 0.0D;
        double _size_mib = 0.0D;
        double _downloaded_mib = 0.0D;

        public void resume(BA ba, Object[] result) throws Exception {
            while(true) {
                switch(this.state) {
                    case -1:
                        return;
                    case 0:
                        this.state = 1;
                    case 1:
                        // Poll the downloaded file size every 100 ms until stopped
                        this.state = 8;
                        // When the flag is set, control goes to state 8 and the sub ends without a
                        // final update.
                        if (!this._stop[0]) {
                            this.state = 3;
                        }
                        break;
                    case 3:
                        this.state = 4;
                        break;
                    case 4:
                        this.state = 7;
                        // Until the job has opened its output, nothing is measured and the loop
                        // only sleeps.
                        if (this._j._out.IsInitialized()) {
                            this.state = 6;
                        }
                        break;
                    case 6:
                        this.state = 7;
                        // The total comes from the response's reported content length. A missing
                        // length gives a non-positive value, which the text line handles by
                        // leaving out the total.
                        this._totallength = this._j._response.getContentLength();
                        // The bytes received so far are read from the temp file named after the
                        // task id found by DownloadAndTrackProgress.
                        this._size = File.Size(this.parent._httputils2service._tempfolder, BA.NumberToString(this._taskid));
                        this._size_mib = Common.Round2(this._totallength / 1024.0D / 1024.0D, 2);
                        this._downloaded_mib = Common.Round2(this._size / 1024.0D / 1024.0D, 2);
                        // Fraction of bytes received. For example, 13107200 of 52428800 bytes
                        // gives 0.25, which is 112 px on the bar and "25%".
                        this._progress = (double)this._size / this._totallength;
                        // Sizes are shown in MiB rounded to two decimals, for example "Downloading
                        // updates (12.5 MiB / 50 MiB)". The total is shown only when the content
                        // length is positive.
                        this.parent._txtprogress.setText("Downloading updates (" + BA.NumberToString(this._downloaded_mib) + " MiB" + (this._totallength > 0 ? " / " + BA.NumberToString(this._size_mib) + " MiB)" : ")"));
                        this.parent._setprogressbarpercent(this._progress);
                    case 7:
                        this.state = 1;
                        // Each cycle sleeps 100 ms and resumes in state 9, which falls back to the
                        // stop check in state 1.
                        Common.Sleep(ba, this, 100);
                        this.state = 9;
                        return;
                    case 8:
                        // Ends the loop. State -1 then returns without producing a result.
                        this.state = -1;
                        break;
                    case 9:
                        this.state = 1;
                    default:
                        break;
                }
            }
        }
    }
}
