package com.welneren.basefragment;

import android.support.v4.app.Fragment;

/**
 * 列表页面的基类，T 为列表项的类型。
 */
public class BaseFragment<T> extends Fragment {

}
