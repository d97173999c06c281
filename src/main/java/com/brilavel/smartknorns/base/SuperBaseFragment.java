/*
 * Fragment base class that caches the two shared header buttons from rootView.
 */
package com.brilavel.smartknorns.base;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.benteng.smartplugcronus.R;

/**
 * Fragment 基类: rootView 和公共头部.
 */
public class SuperBaseFragment extends Fragment {

	public View rootView;
	public Button commonheaderleftbtn;
	public Button commonheaderrightbtn;

	/** rootView 创建之后调用 */
	public void initCommonHeader() {
		// Subclasses must assign rootView first, because both lookups run against it.
		commonheaderleftbtn = (Button) rootView.findViewById(R.id.commonheaderleftbtn);
		commonheaderrightbtn = (Button) rootView.findViewById(R.id.commonheaderrightbtn);
	}
}
