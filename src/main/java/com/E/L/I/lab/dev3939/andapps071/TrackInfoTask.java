package com.E.L.I.lab.dev3939.andapps071;

import android.os.AsyncTask;

/**
 * The common type of a running track-info lookup; the screens only cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
