/*
 * Holds one download and its outcome. _download stores the link and posts the job to the JavaFX
 * thread, where httputils2service gives it a _taskid and fetches the link into a temp file named
 * after that id. When the fetch ends, the service fills in _success and _errormessage and calls
 * _complete, which raises jobdone through ba with the job as both sender and argument, so
 * _initialize must have run first. Afterwards _getstring, _getinputstream and _release read or
 * delete that file.
 */
package com.melretia.aluncher;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.streams.File;

import java.net.HttpURLConnection;

import javafx.application.Platform;

public class httpjob {
    public BA ba;
    public String _link = "";
    public int _taskid = 0;
    public boolean _success = false;
    public String _errormessage = "";
    public HttpURLConnection _response = null;
    public File.OutputStreamWrapper _out = null;

    public String _initialize(BA _ba, String _name, Object _target) throws Exception {
        ba = _ba;
        _out = new File.OutputStreamWrapper();
        return "";
    }

    public String _download(String _link) throws Exception {
        this._link = _link;
        // Submitted through the message loop: main looks for the job in _taskidtojob after a Sleep(0)
        Platform.runLater(() -> httputils2service._submitjob(this));
        return "";
    }

    public String _complete() {
        ba.raiseEvent(this, "jobdone", this);
        return "";
    }

    public String _getstring() throws Exception {
        // NumberToString turns task id 3 into the file name "3", which is the name _executejob
        // wrote to.
        return File.ReadString(httputils2service._tempfolder, BA.NumberToString(_taskid));
    }

    public File.InputStreamWrapper _getinputstream() throws Exception {
        return File.OpenInput(httputils2service._tempfolder, BA.NumberToString(_taskid));
    }

    public String _release() throws Exception {
        File.Delete(httputils2service._tempfolder, BA.NumberToString(_taskid));
        return "";
    }
}
