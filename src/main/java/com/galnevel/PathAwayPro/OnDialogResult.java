package com.galnevel.PathAwayPro;

import android.os.Bundle;

/**
 * Receives a dialog's result (setDialogResult) when the dialog closes.
 */
public interface OnDialogResult {
	void finish(Bundle resultData);
}
