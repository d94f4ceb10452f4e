/*
 * Calculator screen with an entry field, 25 character keys, a list of function labels and a
 * history list, all served by the host activity's native methods. onAttach stores the activity,
 * onCreateView builds the views and adapters, and onActivityCreated wires the listeners and loads
 * the engine's history. Pressing enter appends a history row that holds only the input and starts
 * a background evaluation. The activity's worker then calls freezeUI and later unFreezeUI, which
 * writes the result into the last row. While is_running is set, enter acts as an abort, and the
 * list and restore buttons add no rows.
 */
package com.dordalix.euclideus;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EuclideusMathFragment extends ListFragment {

    private Button enterbutton;
    private Button clearbutton;
    private Button listbutton;
    private Button restorebutton;
    private EditText entryedittext;
    private ListView functionlistview;
    public ListView historylistview;
    /**
     * Host activity, set in onAttach only when the context is an EuclideusMainActivity.
     */
    private EuclideusMainActivity emainactivity;
    private TextView[] specialkeys;
    /**
     * True from freezeUI until the end of unFreezeUI, which is while an evaluation runs.
     */
    private boolean is_running = false;
    /**
     * Adapter behind historylistview; the activity's menu handlers also add rows to it directly.
     */
    public ItemAdapter m_adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof EuclideusMainActivity){
            this.emainactivity=(EuclideusMainActivity)context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Tapping a history row puts that row's input in place of the entry field's selection and
        // moves the caret to the end of the whole text.
        historylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Item cur = (Item)parent.getItemAtPosition(position);
                String edittext_str = entryedittext.getText().toString();
                String str = cur.getInput();
                int selection_start = entryedittext.getSelectionStart();
                int selection_end = entryedittext.getSelectionEnd();
                String new_input = edittext_str.substring(0, selection_start) + str + edittext_str.substring(selection_end, edittext_str.length());
                entryedittext.setText(new_input);
                entryedittext.setSelection(new_input.length());
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(entryedittext, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Long-press removes the row from the adapter and removes the same position from the
        // engine's history. The two lists must hold rows in the same order for the matching entry
        // to go.
        historylistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Item cur = (Item)parent.getItemAtPosition(position);
                m_adapter.remove(cur);
                emainactivity.removeHistoryItem(position);
                return true;
            }
        });
        // Empty footer that cannot be selected. Because of it, getCount() exceeds the row count by
        // one, which is why every scroll here uses getCount() - 2.
        View footer = new View(getContext());
        historylistview.addFooterView(footer, null, false);

        View.OnClickListener restore_click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreButtonClicked();
            }
        };
        restorebutton.setOnClickListener(restore_click);

        View.OnClickListener list_click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listButtonClicked();
            }
        };
        listbutton.setOnClickListener(list_click);

        View.OnClickListener enter_click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterButtonClicked();
            }
        };
        enterbutton.setOnClickListener(enter_click);

        // Long-press on enter has the engine run export() with a timestamped name, synchronously
        // on the UI thread with output type 0. The returned text is not shown.
        View.OnLongClickListener backup_long_click = new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                // The name is euclideus_state_ followed by an 8-digit date and a 6-digit time
                // joined by an underscore, formatted in the default locale.
                String filename = "euclideus_state_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String backup_command = "export(" + filename + ")";
                emainactivity.arbeval(backup_command, 0);
                return true;
            }
        };
        enterbutton.setOnLongClickListener(backup_long_click);

        // Long-press on clear wipes the engine's history, the visible history and the entry field;
        // a plain tap clears only the entry field.
        View.OnLongClickListener clear_long_click = new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                emainactivity.clearArbevalHistory();
                m_adapter.clear();
                entryedittext.setText("");
                return true;
            }
        };
        clearbutton.setOnLongClickListener(clear_long_click);

        View.OnClickListener clear_click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    clearButtonClicked();
            }
        };
        clearbutton.setOnClickListener(clear_click);

        // Inserts the key's label in place of the selection and keeps the caret just after it by
        // preserving the caret's distance from the end. For "abcd" with the caret at 2 and label
        // "+", selection_end_to_end is 2, "ab+cd" has length 5, and the caret goes to 3.
        View.OnClickListener special_char_click = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                String edittext_str = entryedittext.getText().toString();
                Button cur = (Button)v;
                String str = (String)cur.getText();
                int selection_start = entryedittext.getSelectionStart();
                int selection_end = entryedittext.getSelectionEnd();
                int selection_end_to_end = edittext_str.length() - selection_end;
                String new_input = edittext_str.substring(0, selection_start) + str + edittext_str.substring(selection_end, edittext_str.length());
                entryedittext.setText(new_input);
                entryedittext.setSelection(new_input.length() - selection_end_to_end);
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(entryedittext, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        for (TextView key : specialkeys) {
            key.setOnClickListener(special_char_click);
        }

        functionlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                TextView tview = (TextView)view;
                String callname = tview.getText().toString();
                String[] finfo;
                // Labels at positions after 48 are looked up with checkBuiltin 1, and earlier ones
                // with 0.
                if (position > 48) {
                    finfo = emainactivity.getFInfo(callname, 1);
                }
                else {
                    finfo = emainactivity.getFInfo(callname, 0);
                }
                // When finfo[0] is "<unknown>", the tap changes nothing.
                if (!finfo[0].equals("<unknown>")) {
                    String edittext_str = entryedittext.getText().toString();
                    int selection_start = entryedittext.getSelectionStart();
                    int selection_end = entryedittext.getSelectionEnd();
                    String new_input = edittext_str.substring(0, selection_start) + finfo[0] + edittext_str.substring(selection_end, edittext_str.length());
                    entryedittext.setText(new_input);
                    int new_selection = new_input.length();
                    // When the inserted text contains ':', everything after the first colon is
                    // selected. Otherwise the span from the first '(' of the inserted text to just
                    // before its end is selected.
                    int colon_index = finfo[0].indexOf(':');
                    if (colon_index != -1) {
                        entryedittext.setSelection(selection_start + colon_index + 1, new_selection);
                    }
                    else {
                        int bracket_index = finfo[0].indexOf('(');
                        if (bracket_index != -1) {
                            // Inserting "f(x,y)" at selection_start 0 gives bracket_index 1 and
                            // arguments_end 5, so the selection covers "x,y" (indices 2 to 5).
                            int arguments_end = selection_start + finfo[0].length() - 1;
                            if (arguments_end != -1) {
                                entryedittext.setSelection(selection_start + bracket_index + 1, arguments_end);
                            }
                        }
                    }
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(entryedittext, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        // Long-press adds a history row with finfo[0] as input and finfo[1] as output. It also
        // appends the same pair to the engine's history so that positions stay aligned for later
        // removals. Nothing happens if either string is "<unknown>".
        functionlistview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                TextView tview = (TextView)view;
                String callname = tview.getText().toString();
                String[] finfo;
                if (position > 48) {
                    finfo = emainactivity.getFInfo(callname, 1);
                }
                else {
                    finfo = emainactivity.getFInfo(callname, 0);
                }
                if (!finfo[0].equals("<unknown>") && !finfo[1].equals("<unknown>")) {
                    m_adapter.add(new Item());
                    Item cur = m_adapter.getItem(m_adapter.getCount() - 1);
                    if (cur != null) {
                        cur.setOutput(finfo[1]);
                        cur.setInput(finfo[0]);
                    }
                    int current = historylistview.getCount() - 2;
                    historylistview.setSelection(current);
                    emainactivity.appendHistoryItem(finfo[0], finfo[1]);
                }
                return true;
            }
        });
        entryedittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The "done" action runs the expression and toggles the keyboard.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    enterButtonClicked();
                    InputMethodManager imm = (InputMethodManager)emainactivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);
                    return true;
                }
                return false;
            }
        });
        // Fills the history list from whatever history the engine holds now.
        updateMathFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_euclideus_math, container, false);
        enterbutton = view.findViewById(R.id.enterButton);
        clearbutton = view.findViewById(R.id.clearButton);
        listbutton = view.findViewById(R.id.listButton);
        restorebutton = view.findViewById(R.id.restoreButton);
        entryedittext = view.findViewById(R.id.entryEditText);
        functionlistview = view.findViewById(R.id.functionListView);
        historylistview = view.findViewById(android.R.id.list);
        // Sized for the 25 keys butt0 to butt24 looked up below; onActivityCreated gives each one
        // the same click listener.
        specialkeys = new TextView[25];
        // Turning off suggestions keeps the keyboard from offering word completions while an
        // expression is typed.
        entryedittext.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        //the special character buttons
        specialkeys[0] = view.findViewById(R.id.butt0);
        specialkeys[1] = view.findViewById(R.id.butt1);
        specialkeys[2] = view.findViewById(R.id.butt2);
        specialkeys[3] = view.findViewById(R.id.butt3);
        specialkeys[4] = view.findViewById(R.id.butt4);
        specialkeys[5] = view.findViewById(R.id.butt5);
        specialkeys[6] = view.findViewById(R.id.butt6);
        specialkeys[7] = view.findViewById(R.id.butt7);
        specialkeys[8] = view.findViewById(R.id.butt8);
        specialkeys[9] = view.findViewById(R.id.butt9);
        specialkeys[10] = view.findViewById(R.id.butt10);
        specialkeys[11] = view.findViewById(R.id.butt11);
        specialkeys[12] = view.findViewById(R.id.butt12);
        specialkeys[13] = view.findViewById(R.id.butt13);
        specialkeys[14] = view.findViewById(R.id.butt14);
        specialkeys[15] = view.findViewById(R.id.butt15);
        specialkeys[16] = view.findViewById(R.id.butt16);
        specialkeys[17] = view.findViewById(R.id.butt17);
        specialkeys[18] = view.findViewById(R.id.butt18);
        specialkeys[19] = view.findViewById(R.id.butt19);
        specialkeys[20] = view.findViewById(R.id.butt20);
        specialkeys[21] = view.findViewById(R.id.butt21);
        specialkeys[22] = view.findViewById(R.id.butt22);
        specialkeys[23] = view.findViewById(R.id.butt23);
        specialkeys[24] = view.findViewById(R.id.butt24);

        ArrayList<Item> iArr = new ArrayList<Item>();
        // The history starts empty; updateMathFragment fills it once the listeners are wired.
        m_adapter = new ItemAdapter(getContext(), iArr);
        historylistview.setAdapter(m_adapter);
        // Reads from emainactivity, which onAttach has already set, since onAttach precedes
        // onCreateView in the fragment lifecycle.
        String[] functionlist_array = getFunctionLabels();
        functionlistview.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.function_list_item, functionlist_array));

        return view;
    }

    /**
     * The engine returns all labels as one tab-separated string. Its order fixes the list
     * positions that the click handlers compare with 48.
     */
    private String[] getFunctionLabels()
    {
        String functionlabels = emainactivity.getFunctionLabels();
        return functionlabels.split("\\t");
    }

    /**
     * While idle, an empty entry becomes "0". The method appends a row holding only the input and
     * starts the worker, whose result unFreezeUI later writes into that last row. While running,
     * the same button sets the engine's cancel flag instead. The entry field is cleared in both
     * cases.
     */
    private void enterButtonClicked()
    {
        if (!is_running) {
            String edittext_str;
            if (entryedittext.getText().toString().isEmpty()) {
                edittext_str = "0";
            }
            else {
                edittext_str = entryedittext.getText().toString();
            }
            m_adapter.add(new Item());
            Item cur = m_adapter.getItem(m_adapter.getCount() - 1);
            if (cur != null) {
                cur.setInput(edittext_str);
            }
            emainactivity.ExecuteMathTask(edittext_str);
        }
        else {
            emainactivity.setArbevalCancel(1);
        }
        entryedittext.setText("");
    }

    /**
     * Rebuilds the history list from the engine's string, where rows are separated by two tabs and
     * a row's input and output by one tab. "1+1\t2\t\tx" yields the row ("1+1", "2") and a
     * one-argument Item built from "x". An empty string leaves the current list untouched.
     */
    public void updateMathFragment()
    {
        String history_str = emainactivity.historyToString();
        if (history_str.length() > 0) {
            m_adapter.clear();
            String all_items[] = history_str.split("\\t\\t");
            for (String item : all_items) {
                String fields[] = item.split("\\t");
                if (fields.length == 2) {
                    m_adapter.add(new Item(fields[0], fields[1]));
                }
                else {
                    m_adapter.add(new Item(item));
                }
            }
            // Binds the same adapter to the ListFragment's list, which is historylistview.
            setListAdapter(m_adapter);
            int current = historylistview.getCount() - 2;
            historylistview.setSelection(current);
        }
    }

    /**
     * While idle, appends a "restore()" row whose output is the result of restoreAssignments. The
     * scroll to the last row happens even while an evaluation runs.
     */
    private void restoreButtonClicked()
    {
        if (!is_running) {
            m_adapter.add(new Item());
            Item cur = m_adapter.getItem(m_adapter.getCount() - 1);
            if (cur != null) {
                cur.setInput("restore()");
                cur.setOutput(emainactivity.restoreAssignments());
            }
        }
        int current = historylistview.getCount() - 2;
        historylistview.setSelection(current);
    }

    /**
     * Same as restoreButtonClicked, but it adds a "print()" row filled from printAssignments.
     */
    private void listButtonClicked()
    {
        if (!is_running) {
            m_adapter.add(new Item());
            Item cur = m_adapter.getItem(m_adapter.getCount() - 1);
            if (cur != null) {
                cur.setInput("print()");
                cur.setOutput(emainactivity.printAssignments());
            }
        }
        int current = historylistview.getCount() - 2;
        historylistview.setSelection(current);
    }

    private void clearButtonClicked()
    {
        entryedittext.setText("");
    }

    /**
     * Called from the worker's onPreExecute. It disables every control except enter, which becomes
     * the abort button.
     */
    public void freezeUI()
    {
        is_running = true;
        clearbutton.setEnabled(false);
        listbutton.setEnabled(false);
        restorebutton.setEnabled(false);
        functionlistview.setEnabled(false);
        enterbutton.setText("Abort");
        historylistview.setEnabled(false);
    }

    /**
     * Called from the worker's onPostExecute. It enables the controls again and writes the result
     * into the last row, which is the row enterButtonClicked added as long as no other row was
     * appended in the meantime.
     */
    public void unFreezeUI(String math_results)
    {
        clearbutton.setEnabled(true);
        listbutton.setEnabled(true);
        restorebutton.setEnabled(true);
        functionlistview.setEnabled(true);
        enterbutton.setText("Enter");
        historylistview.setEnabled(true);
        Item cur = m_adapter.getItem(m_adapter.getCount() - 1);
        if (cur != null) {
            cur.setOutput(math_results);
        }
        setListAdapter(m_adapter);
        int current = historylistview.getCount() - 2;
        historylistview.setSelection(current);
        // Cleared last, so enter acts as abort until the result is in place.
        is_running = false;
    }

}
