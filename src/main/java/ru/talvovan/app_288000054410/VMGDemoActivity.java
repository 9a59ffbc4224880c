/*
 * Demo screen that lists the names of VmgConstants' public fields that start with "vmg_", and lets
 * the user change a scale with two buttons. onCreate wires both buttons to onClick, styles the
 * list, and sets a VmgDemoAdapter built from the collected names as its adapter. Each press
 * changes the adapter's scale by 10, up or down, and writes the new value to the label.
 */
package ru.talvovan.app_288000054410;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import forums.VmgConstants;

import app.adapter.VmgDemoAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.ui.ListStyler;
import app.ui.LogUtils;

public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both the list's data source and the holder of the scale that onClick reads and changes.
     */
    private VmgDemoAdapter resourceController;
    private TextView currValueText;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vmgDemoBtnInc:
                // Each press shifts the scale by 10. The label shows the scale with no
                // decimals, rounded half up, so 95.5 displays as "96%".
                resourceController.adjustScale(10.0F);
                currValueText.setText(String.format("%.0f%%", resourceController.scale));
                break;
            case R.id.vmgDemoBtnDec:
                // The decrement mirrors the increment with -10, and the label uses the same
                // format.
                resourceController.adjustScale(-10.0F);
                currValueText.setText(String.format("%.0f%%", resourceController.scale));
                break;
            default:
                break;
        }

    }

    /**
     * getFields returns only public fields, inherited ones included, in no guaranteed order. Names
     * without the "vmg_" prefix are dropped, and a failure on one field is logged without stopping
     * the loop. The result is an empty list when no name matches.
     */
    private ArrayList<String> listVmgFieldNames() {
        ArrayList<String> fieldList = new ArrayList<>();
        Class<?> c = VmgConstants.class;
        Field[] fields = c.getFields();
        for (Field f : fields) {
            try {
                String fName = f.getName();
                if ((null != fName) && fName.startsWith("vmg_")) {
                    fieldList.add(fName);
                }
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        return fieldList;
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle("VMG-ресурсы");
        refreshActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmg_demo);
        currValueText = (TextView) findViewById(R.id.vmgDemoCurrValue);
        Button btnInc = (Button) findViewById(R.id.vmgDemoBtnInc);
        Button btnDec = (Button) findViewById(R.id.vmgDemoBtnDec);
        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);
        ListView vmgListView = (ListView) findViewById(R.id.vmgDemoListView);
        // The list is styled before the adapter is attached.
        ListStyler.apply(vmgListView, this, true);


        // The adapter is built from the collected names and becomes the list's data source.
        resourceController = new VmgDemoAdapter(this, listVmgFieldNames());
        vmgListView.setAdapter(resourceController);
    }
}
