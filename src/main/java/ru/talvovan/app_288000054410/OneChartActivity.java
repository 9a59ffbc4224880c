/*
 * Holds a chart id, a title and a last date; beyond saving the id under "CHART_ID_TAG" and
 * printing the id and last date as debug text, it has no behaviour of its own.
 */
package ru.talvovan.app_288000054410;

import android.os.Bundle;
import android.view.View;

import app.ui.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener {
	private int chartId = -1;
	private String chartTitle = "";
	private int lastDate = 0;
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void saveState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		
		try {
			BundleUtils.putInt(savedInstanceState, "CHART_ID_TAG", this.chartId);
		} catch (Exception e) {
		}
	}
	
	@Override
	public String getDebugInfo() {
		return String.format("OneChartActivity:id=%d;lastDate=%d", 
				chartId,
				lastDate);
	}
	
}
