package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits one line style: its style number, size, color and fill color. Takes them as "dataIndex",
 * "dataSize", "dataColor" and "dataFillColor" (the fill row is hidden when no fill color is
 * given), with "default…" values for the Defaults button and "titleID", and returns them under
 * the same names with RESULT_OK, along with "portraitOpt" and "landscapeOpt" as they came.
 */
public class LineStyleItemDialog extends Activity {

	Bundle extras;
	EditText style, size, color, fillColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_style_item_dialog);

		extras = getIntent().getExtras();
		if (extras == null) extras = new Bundle();
		if (extras.getInt("titleID") != 0) setTitle(extras.getInt("titleID"));

		style = (EditText) findViewById(R.id.style);
		size = (EditText) findViewById(R.id.size);
		color = (EditText) findViewById(R.id.color);
		fillColor = (EditText) findViewById(R.id.fillcolor);
		if (!extras.containsKey("dataFillColor")) findViewById(R.id.fillcolorrow).setVisibility(View.GONE);
		showStyle("data", "dataIndex");

		Button defaults = (Button) findViewById(R.id.defaults);
		defaults.setVisibility(extras.containsKey("defaultStyle") ? View.VISIBLE : View.GONE);
		defaults.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStyle("default", "defaultStyle");
			}
		});

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent rtnIntent = new Intent();
				try {
					rtnIntent.putExtra("dataIndex", Integer.parseInt(style.getText().toString()));
					rtnIntent.putExtra("dataSize", Integer.parseInt(size.getText().toString()));
					rtnIntent.putExtra("dataColor", Color.parseColor(color.getText().toString().trim()));
					if (extras.containsKey("dataFillColor"))
						rtnIntent.putExtra("dataFillColor", Color.parseColor(fillColor.getText().toString().trim()));
				} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
					// a number or color that does not parse keeps the dialog open
					Toast.makeText(LineStyleItemDialog.this, "Enter whole numbers and colors as #RRGGBB", Toast.LENGTH_SHORT).show();
					return;
				}
				rtnIntent.putExtra("portraitOpt", extras.getInt("portraitOpt"));
				rtnIntent.putExtra("landscapeOpt", extras.getInt("landscapeOpt"));
				setResult(RESULT_OK, rtnIntent);
				finish();
			}
		});
	}

	/** Shows the values of the extras named prefix + "Size", "Color", "FillColor" and styleKey. */
	void showStyle(String prefix, String styleKey) {
		style.setText(Integer.toString(extras.getInt(styleKey)));
		size.setText(Integer.toString(extras.getInt(prefix + "Size")));
		color.setText(String.format("#%08X", extras.getInt(prefix + "Color")));
		fillColor.setText(String.format("#%08X", extras.getInt(prefix + "FillColor")));
	}
}
