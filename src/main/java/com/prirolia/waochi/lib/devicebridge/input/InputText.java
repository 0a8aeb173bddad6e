/*
 * Shows a full-screen text-entry overlay with OK and Cancel buttons and hands the result back
 * through DeviceBridge.viewInputFormTextCallback on the GL thread. show stores its parameters in
 * the static _s_Bean and schedules startUI on the UI thread. A button click reaches _endUI, which
 * hides the keyboard, removes the overlay and, on the GL thread, runs the callback and then clears
 * _s_Bean. Only one overlay can be pending at a time, because show refuses while _s_Bean is set.
 */
package com.prirolia.waochi.lib.devicebridge.input;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.prirolia.waochi.R;
import com.prirolia.waochi.lib.devicebridge.DeviceBridge;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeActivity;
import com.prirolia.waochi.lib.devicebridge.DeviceBridgeSubViewAbstract;

public class InputText extends DeviceBridgeSubViewAbstract{

    private EditText _inputtext;
    private Button _btnCancel;
    private Button _btnOk;

    private static DataBean _s_Bean;
    /**
     * Returns -1 while an earlier request is still pending, until its GL-thread callback has
     * cleared _s_Bean, and 0 once a new overlay is scheduled. The DataBean constructor records the
     * focused view at the moment show runs.
     */
    public static int show(final int tagI, final String placeholderStr, final String defaultStrF, final int maxlengthI){

        if(_s_Bean!=null ) return -1;

        _s_Bean = new DataBean();
        _s_Bean.tag =tagI ;
        _s_Bean.placeholder = placeholderStr;
        _s_Bean.defaultStr = defaultStrF;
        _s_Bean.maxlength = maxlengthI;

        DeviceBridgeActivity.getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                new InputText().startUI();
            }
        });

        return 0;
    }

    public void startUI(){


        // _view and _activity come from the base class; every setting is read from _s_Bean.
        _view = _activity.getLayoutInflater().inflate(R.layout.game_input_text_layout,null);

        _activity.addContentView(_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        _inputtext = (EditText) _activity.findViewById(R.id.game_input_text_layout_inputtext);

        _btnCancel = (Button) _activity.findViewById(R.id.game_input_text_layout_btn_cancel);
        _btnOk = (Button)  _activity.findViewById(R.id.game_input_text_layout_btn_ok);

        _btnCancel.setOnClickListener(this);
        _btnOk.setOnClickListener(this);

        _inputtext.setHint(_s_Bean.placeholder);
        _inputtext.setText(_s_Bean.defaultStr);
        // The filter is applied after setText, so a default string longer than maxlength is not
        // cut, but later edits are limited; with maxlength 0 nothing more can be typed.
        InputFilter[] filters = new InputFilter[]{
                new InputFilter.LengthFilter(_s_Bean.maxlength)
        };
        _inputtext.setFilters(filters);
        _inputtext.setHorizontallyScrolling(true);
        _inputtext.setInputType(InputType.TYPE_CLASS_TEXT);
        _inputtext.setTextColor(Color.BLACK);
        _inputtext.setImeOptions(EditorInfo.IME_ACTION_DONE);


    }

    /**
     * Any button other than OK, including one not set up here, counts as a cancel.
     */
    public void onClick(View view){

        if (view instanceof Button){

            if (view == _btnOk){

                LogD("OK :"+_inputtext.getText().toString()) ;
                _endUI(false,_inputtext.getText().toString());

            }else{
                LogD("キャンセル");
                _endUI(true,"");
            }

        }

    }

    protected void _endUI(final boolean isCancelF,final String returnStrF){

        // Stops a second tap from removing the view twice or sending a second callback.
        if (_isEnd){return;}
        _isEnd = true;

        InputMethodManager imm = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_inputtext.getWindowToken(), 0);
        _inputtext.setRawInputType(InputType.TYPE_NULL);
        _inputtext.clearFocus();

        // Returns focus to the view that had it when show was called, if any.
        if (_s_Bean.currentview != null) _s_Bean.currentview.requestFocus();

        //ビューを消す
        ((FrameLayout)_view.getParent()).removeView(_view);

        DeviceBridgeActivity.getActivity().runOnGLThread(new Runnable(){
            @Override
            public void run() {
                // Success is the inverse of cancel, and a cancel sends an empty string. _s_Bean is
                // cleared only after the callback has run.
                DeviceBridge.viewInputFormTextCallback(!isCancelF, _s_Bean.tag, returnStrF);
                //変数を開放
                _s_Bean = null;
            }
        });

    }

    private static class DataBean{
        public int tag=0;
        public String placeholder="";
        public String defaultStr="";
        public int maxlength=0;
        public View currentview;

        /**
         * Reads the focused view from the activity at construction time; it is null when nothing
         * has focus, and _endUI then skips restoring focus.
         */
        public DataBean(){currentview = DeviceBridgeActivity.getActivity().getCurrentFocus();}

    }
}
