/* Stand-in for material-dialogs' DialogAction under its obfuscated name (class b): the type of the
 * button that a MaterialDialog.n callback is told about; DialogAction implements it. */
package com.afollestad.materialdialogs;

public interface b_2 {
}
