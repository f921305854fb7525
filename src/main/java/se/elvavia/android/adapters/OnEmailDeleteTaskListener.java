/*
 * Callback run when deleting an email finishes, given that row's holder.
 */
package se.elvavia.android.adapters;

interface OnEmailDeleteTaskListener{
    void onEmailDeleteFinished(EmailsListAdapter.ViewHolderEmail holder);
}
