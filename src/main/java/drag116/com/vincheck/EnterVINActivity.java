package drag116.com.vincheck;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EnterVINActivity extends BaseActivity {

    private EditText vinInput;

    private void hideKeyboard() {
        // With no focused view there is no window token, and the keyboard is left as it is.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Replaces Cyrillic letters that look like Latin ones with their Latin counterparts
    public String getFormattedVin() {
        String vin = vinInput.getText().toString();
        // Uppercasing comes first, so lowercase look-alikes are mapped too. For example, Cyrillic
        // "а в 1" becomes "AB1". Letters not listed pass through unchanged, and length is not
        // checked.
        vin = vin.toUpperCase();
        vin = vin.replace(" ", "");
        vin = vin.replace('\u0423', 'Y');
        vin = vin.replace('\u041a', 'K');
        vin = vin.replace('\u0415', 'E');
        vin = vin.replace('\u041d', 'H');
        vin = vin.replace('\u0425', 'X');
        vin = vin.replace('\u0412', 'B');
        vin = vin.replace('\u0410', 'A');
        vin = vin.replace('\u0420', 'P');
        vin = vin.replace('\u041e', 'O');
        vin = vin.replace('\u0421', 'C');
        vin = vin.replace('\u041c', 'M');
        vin = vin.replace('\u0422', 'T');
        return vin;
    }

    public void onClickCheckButton(View view) {
        hideKeyboard();
        repository.startVinCheck(this, getFormattedVin());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_vin);

        vinInput = findViewById(R.id.editTextVIN);
        vinInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // One press sends a down and an up event; the check starts on the down one.
                // Returning false lets the key still reach the EditText.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                    onClickCheckButton(null);
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle extras = getIntent().getExtras();
        // This runs on every resume, so the VIN extra is removed once read: it starts one check,
        // not one each time the screen returns.
        if (extras != null && extras.containsKey("VIN")) {
            String vin = extras.getString("VIN");
            getIntent().removeExtra("VIN");
            vinInput.setText(vin);
            vinInput.setSelection(vin.length());
            // The extra is passed as given, without getFormattedVin.
            repository.startVinCheck(this, vin);
        }
    }
}
