package com.welneren.app.util;

import android.os.AsyncTask;

/**
 * 后台任务基类，参数、进度和结果都是 Object
 */
public abstract class AsyncTaskBase extends AsyncTask<Object, Object, Object> {
}
