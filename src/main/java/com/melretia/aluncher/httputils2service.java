/*
 * Numbers, runs and completes httpjob downloads. _submitjob gives each job the next task id, keeps
 * it in _taskidtojob and starts a thread for _executejob. That thread copies the response body
 * into a temp-folder file named after the id and posts _completejob back to the JavaFX thread.
 * _completejob takes the job out of the map, copies the outcome onto it and has it raise its
 * event, so jobdone handlers run on the JavaFX thread.
 */
package com.melretia.aluncher;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.application.Platform;

public class httputils2service {
    public static Map _taskidtojob;
    public static String _tempfolder;
    public static int _taskcounter;

    public static String _process_globals() throws Exception {
        _taskidtojob = new Map();
        _tempfolder = "";
        _taskcounter = 0;
        return "";
    }

    public static String _submitjob(httpjob _job) {
        // _process_globals creates the map without initializing it, so the first submission sets
        // the temp folder and initializes the map, and later submissions skip this.
        if (!_taskidtojob.IsInitialized()) {
            _tempfolder = File.getDirTemp();
            _taskidtojob.Initialize();
        }
        _taskcounter = _taskcounter + 1;
        final int _taskid = _taskcounter;
        _job._taskid = _taskid;
        _taskidtojob.Put(_taskid, _job);
        new Thread(() -> _executejob(_job, _taskid)).start();
        return "";
    }

    // Runs on a background thread: fetches the link into the file named after the task id.
    public static void _executejob(httpjob _job, int _taskid) {
        boolean _success = false;
        String _errormessage = "";
        try {
            _job._response = (HttpURLConnection)new URL(_job._link).openConnection();
            InputStream _in = _job._response.getInputStream();
            _job._out = File.OpenOutput(_tempfolder, BA.NumberToString(_taskid), false);
            File.Copy2(_in, _job._out.getObject());
            _success = true;
        } catch (Exception e) {
            // Any failure leaves _success false, with the exception's text as the message. This
            // includes an HTTP error status, for which getInputStream throws.
            _errormessage = e.toString();
        }
        final boolean _result = _success;
        final String _error = _errormessage;
        Platform.runLater(() -> _completejob(_taskid, _result, _error));
    }

    public static String _completejob(int _taskid, boolean _success, String _errormessage) {
        httpjob _job = (httpjob)_taskidtojob.Get(_taskid);
        _taskidtojob.Remove(_taskid);
        _job._success = _success;
        _job._errormessage = _errormessage;
        _job._complete();
        return "";
    }
}
