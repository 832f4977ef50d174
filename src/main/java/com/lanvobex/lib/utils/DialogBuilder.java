/*
 * Static helpers that show Android alert dialogs and map their button clicks to optional
 * Runnables, plus one shared progress dialog. The wait dialog is held in a static field, so only
 * one is tracked at a time: showing another dismisses the previous one, and both cancelling and
 * dismissWaitDialog clear the reference.
 */
package com.lanvobex.lib.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanvobex.lib.log.AppLog;

public class DialogBuilder
{
	public static final String CLASS_NAME = "DialogBuilder";
	
	/**
	 * The only tracked wait dialog; null when none is showing.
	 */
	private static ProgressDialog sWaitDialog = null;
	
	// --- Classes ---
	/**
	 * Defines callbacks for text input dialogs.
	 */
	public interface IDialogTextInputListener
	{
		/**
		 * Called with the text entered in a text input dialog.
		 * 
		 * @param acContext Current context
		 * @param acInput Inputed value
		 */
		void processInput(Context acContext, String acInput);	
	}

	
	// --- Methods ---
	/**
	 * The yes/no dialog with the platform's own texts on its buttons.
	 */
	public static void showYesNoDialog(Context acContext, String acCaption, String acQuestion, final Runnable aYes, final Runnable aNo)
	{
		showYesNoDialog(acContext, acCaption, acQuestion, acContext.getString(android.R.string.yes),
				acContext.getString(android.R.string.no), aYes, aNo);
	}

	/**
	 * One listener serves both buttons; the which value picks the Runnable, and a null Runnable
	 * leaves the click with no action beyond closing the dialog.
	 */
	public static void showYesNoDialog(Context acContext, String acCaption, String acQuestion, String acYesText, String acNoText, final Runnable aYes, final Runnable aNo)
	{
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            // Values other than the positive and negative buttons are ignored; no neutral
	            // button is set here.
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	                //Yes button clicked
	            	if(aYes != null){
	            		aYes.run();
	            	}
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	                //No button clicked
	            	if(aNo != null){
	            		aNo.run();
	            	}
	                break;
	            }
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(acContext);
	    builder.setMessage(acQuestion).setTitle(acCaption)
	    	.setPositiveButton(acYesText, dialogClickListener)
	        .setNegativeButton(acNoText, dialogClickListener).show();
	}
	
	public static void showOkDialog(Context acContext, String acCaption, String acQuestion, String acYesText, final Runnable aOk)
	{
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
    			// With a null aOk the button only closes the dialog and nothing is logged.
    			if(aOk != null){
    				AppLog.msg(CLASS_NAME, "Dialog click");
    				aOk.run();
    			}
	        }
	    };

	    AlertDialog.Builder builder = new AlertDialog.Builder(acContext);
	    builder.setMessage(acQuestion).setTitle(acCaption)
	    	.setNeutralButton(acYesText, dialogClickListener).show();
	}
	
	public static void showWaitDialog(Context acContext, String acCaption, String acText, final Runnable aCancelRunnable)
	{
		// Dismisses any earlier wait dialog first so it is not left on screen without a reference.
		dismissWaitDialog();
		// The two true arguments make the dialog indeterminate and cancelable, so the back key
		// runs the cancel listener below.
		sWaitDialog = ProgressDialog.show(acContext, acCaption, acText, true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if(aCancelRunnable != null){
					aCancelRunnable.run();
				}
				// Cancelling closes the dialog itself, so only the reference is cleared here.
				sWaitDialog = null;
			}
		});
	}
	
	public static void dismissWaitDialog()
	{
		// The null check makes repeated calls harmless; dismiss does not invoke the cancel
		// listener, so aCancelRunnable does not run here.
		if(sWaitDialog != null){
			sWaitDialog.dismiss();
			sWaitDialog = null;
		}
	}
	
}
