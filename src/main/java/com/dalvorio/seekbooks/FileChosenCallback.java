/*
 * Receives the file picked in the dialog opened by ChooseFileClickListener and shows its path in
 * that listener's pathView. It then has the activity set the two checkboxes from that path.
 */
package com.dalvorio.seekbooks;

class FileChosenCallback implements FolderSelectDialog.FileSelectListener {
    final ChooseFileClickListener outer;

    FileChosenCallback(final ChooseFileClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onGetFile(String file) {
        outer.pathView.setText(file);
        outer.activity.setTypesetCheckBoxes(
                outer.pathView.getText().toString(),
                outer.checkBox1, outer.checkBox2);
    }
}
