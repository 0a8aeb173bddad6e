package com.prirolia.waochi.lib.devicebridge.input;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeSubViewAbstract;

import java.util.Calendar;

// 年月日入力デートピッカー
public class InputDateYmd extends DeviceBridgeSubViewAbstract implements DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {

    private static DataBean _s_Bean;
    /**
     * Only one picker can be open at a time. While _s_Bean is set this returns -1, and it is
     * cleared only after the callback has run on the GL thread.
     */
    public static int show(final int idI, final String titleStr, final String initialValueStr, final String infoStr){

        if(_s_Bean!=null ) return -1;

        _s_Bean = new DataBean();
        _s_Bean.id = idI;
        _s_Bean.title = titleStr;
        _s_Bean.initialValue = initialValueStr;
        _s_Bean.info = infoStr;

        DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                new InputDateYmd().startUI();
            }
        });

        return 0;
    }

    public void startUI(){
        // The initial value is "yyyy/MM/dd"; an empty one starts on today.
        Calendar cal = Calendar.getInstance();
        if(!_s_Bean.initialValue.equals("")){
            String[] ymd = _s_Bean.initialValue.split("/");
            cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        }

        DatePickerDialog dialog = new DatePickerDialog(_activity, this,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(_s_Bean.title);
        dialog.setMessage(_s_Bean.info);
        // Cancel and back both end here with an empty date.
        dialog.setOnCancelListener(this);
        dialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth){
        // The picker's month starts at 0; the game gets 1-12.
        LogD("日付 :" + year + "/" + (month + 1) + "/" + dayOfMonth);
        _endUI(true, Integer.toString(year), Integer.toString(month + 1), Integer.toString(dayOfMonth));
    }

    @Override
    public void onCancel(DialogInterface dialog){
        LogD("キャンセル");
        _endUI(false, "", "", "");
    }

    protected void _endUI(final boolean okF, final String yearF, final String monthF, final String dayF){

        if (_isEnd){return;}
        _isEnd = true;

        DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable(){
            @Override
            public void run() {
                DeviceBridge.viewInputFormDateYmdCallback(okF, _s_Bean.id, yearF, monthF, dayF);
                //変数を開放
                _s_Bean = null;
            }
        });

    }

    private static class DataBean{
        public int id=0;
        public String title="";
        public String initialValue="";
        public String info="";
    }
}
