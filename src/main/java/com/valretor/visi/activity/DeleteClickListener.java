package com.valretor.visi.activity;

import android.content.DialogInterface;

/**
 * Yes button of the delete confirmation. It deletes the contact held by the confirming listener.
 */
class DeleteClickListener implements DialogInterface.OnClickListener {

    final DeleteConfirmListener outer;

    DeleteClickListener(DeleteConfirmListener confirmListener) {
        super();
        outer=confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        outer.contactActivity.deleteContact(outer.formData.id);
    }

}
