// Stand-in for the material-dialogs library (not buildable here), on the framework's AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

public class MaterialDialog {

	public interface SingleButtonCallback {
		void onClick(MaterialDialog dialog, DialogAction which);
	}

	public interface InputCallback {
		void onInput(MaterialDialog dialog, CharSequence input);
	}

	public static class Builder {
		final AlertDialog.Builder builder;
		final EditText input;
		CharSequence positiveText = "OK";
		SingleButtonCallback onAny;
		InputCallback inputCallback;

		public Builder(Context context) {
			builder = new AlertDialog.Builder(context);
			input = new EditText(context);
		}

		public Builder title(CharSequence title) {
			builder.setTitle(title);
			return this;
		}

		public Builder content(CharSequence content) {
			builder.setMessage(content);
			return this;
		}

		public Builder positiveText(CharSequence positiveText) {
			this.positiveText = positiveText;
			return this;
		}

		public Builder onAny(SingleButtonCallback onAny) {
			this.onAny = onAny;
			return this;
		}

		public Builder inputType(int inputType) {
			input.setInputType(inputType);
			return this;
		}

		public Builder input(CharSequence hint, CharSequence prefill, InputCallback inputCallback) {
			input.setHint(hint);
			input.setText(prefill);
			builder.setView(input);
			this.inputCallback = inputCallback;
			return this;
		}

		/**
		 * The returned object here is empty and is not a Dialog, as material-dialogs'
		 * MaterialDialog is. onAny fires only for the positive button.
		 */
		public MaterialDialog show() {
			MaterialDialog dialog = new MaterialDialog();
			builder.setPositiveButton(positiveText, (d, which) -> {
				if (onAny != null) {
					onAny.onClick(dialog, DialogAction.POSITIVE);
				}
				if (inputCallback != null) {
					inputCallback.onInput(dialog, input.getText());
				}
			}).show();
			return dialog;
		}
	}
}
