/*
 * Handles the Hapus button on an existing contact's form by asking a yes/no question that names
 * the contact. Yes runs DeleteClickListener, which calls deleteContact with this contact's id; no
 * only closes the question.
 */
package com.valretor.visi.activity;

import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valretor.visi.model.FormData;
import com.valretor.visi.utils.VisiUtils;

class DeleteConfirmListener implements MaterialDialog.SingleButtonCallback {

    final FormData formData;
    final ContactActivity contactActivity;
    DeleteConfirmListener(ContactActivity contactActivity, FormData formData) {
        this.contactActivity=contactActivity;
        this.formData = formData;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The question uses the activity's context field, which onCreate sets.
        VisiUtils.showYesNoDialog(contactActivity.context, "Hapus "+formData.email+"?", new DeleteClickListener(this), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

}
