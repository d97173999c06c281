package com.brilavel.smartknorns.base;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;

/**
 * Fragment 基类: rootView 和公共头部.
 */
public class SuperBaseFragment extends Fragment {

	public View rootView;
	public TextView commonheadertitle;
	public Button commonheaderleftbtn;
	public Button commonheaderrightbtn;
	public View commen_top_bar;

	/** rootView 创建之后调用 */
	public void initCommonHeader() {
		commonheadertitle = (TextView) rootView.findViewById(R.id.commonheadertitle);
		commonheaderleftbtn = (Button) rootView.findViewById(R.id.commonheaderleftbtn);
		commonheaderrightbtn = (Button) rootView.findViewById(R.id.commonheaderrightbtn);
		commen_top_bar = rootView.findViewById(R.id.commen_top_bar);
	}
}
