/*
 * Yes handler of the delete confirmation: it deletes the contact held by its
 * DeleteConfirmListener, through that listener's activity and contact id.
 */
package com.valretor.visi.activity;

import android.content.DialogInterface;

class DeleteClickListener implements DialogInterface.OnClickListener {

    final DeleteConfirmListener confirmListener;

    DeleteClickListener(DeleteConfirmListener confirmListener) {
        this.confirmListener=confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        confirmListener.contactActivity.deleteContact(confirmListener.formData.id);
    }

}
