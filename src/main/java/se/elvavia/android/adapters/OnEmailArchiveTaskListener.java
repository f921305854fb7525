/*
 * Callback run when archiving an email finishes, given that row's holder.
 */
package se.elvavia.android.adapters;

interface OnEmailArchiveTaskListener{
    void onEmailArchiveFinished(EmailsListAdapter.ViewHolderEmail holder);
}
