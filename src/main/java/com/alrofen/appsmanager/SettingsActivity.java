/*
 * Edits the "sp_env" preferences that other screens and ServerService read. onCreate copies the
 * stored values into the checkboxes and text fields and only then attaches the checkbox listener.
 * After that, each toggle is written at once with a synchronous commit, and a toast reports
 * success or failure. The port and export path are saved only through their buttons, after
 * validation. Saving the full-path flag, the export path or the port also calls
 * ServerService.requestRestart so a running server picks up the change. Pressing back after any
 * checkbox change returns RESULT_OK to the caller.
 */
package com.alrofen.appsmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private CheckBox launchCheck,versionCheck,buttonsCheck,fullPathCheck,autoCheck;
    private EditText exportPathEdit;
    private EditText portEdit;
    /**
     * Set by any checkbox change, not by the port or path buttons; onBackPressed turns it into
     * RESULT_OK.
     */
    private boolean changed=false;

    /**
     * Each save* method writes one boolean key with commit, which blocks until the write finishes
     * and returns whether it succeeded; the toast reports that result.
     */
    private void saveAutoStart(boolean checkState
    ) {
        Editor editor=getSharedPreferences("sp_env", Context.MODE_PRIVATE).edit();
        if(editor.putBoolean("auto", checkState
        ).commit()){
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, getString(R.string.save_err), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveButtons(boolean checkState) {
        Editor editor=getSharedPreferences("sp_env", Context.MODE_PRIVATE).edit();
        if(editor.putBoolean("buttons", checkState).commit()){
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, getString(R.string.save_err), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveLaunch(boolean checkState) {
        Editor editor=getSharedPreferences("sp_env", Context.MODE_PRIVATE).edit();
        if(editor.putBoolean("launch", checkState
        ).commit()){
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, getString(R.string.save_err), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveVersion(boolean checkState) {
        Editor editor=getSharedPreferences("sp_env", Context.MODE_PRIVATE).edit();
        if(editor.putBoolean("version", checkState
        ).commit()){
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, getString(R.string.save_err), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveFullPath(boolean checkState) {
        Editor editor=getSharedPreferences("sp_env", Context.MODE_PRIVATE).edit();
        if(editor.putBoolean("fullpath", checkState
        ).commit()){
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            // ServerService.getServerPath reads "fullpath" at each start, so the restart is what
            // makes the new root take effect.
            ServerService.requestRestart(this);
        }else{
            Toast.makeText(this, getString(R.string.save_err), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * setChecked fires onCheckedChanged only for boxes whose state actually changes, and each of
     * those saves its key with its own toast. The port and path are then saved with their default
     * values through the button handlers, which may add two more toasts and restart requests.
     */
    public void clickDefault(final View btn) {
        launchCheck.setChecked(true);
        versionCheck.setChecked(true);
        buttonsCheck.setChecked(true);
        fullPathCheck.setChecked(false);
        autoCheck.setChecked(false);
        portEdit.setText(String.valueOf(8864));
        exportPathEdit.setText(StoragePaths.storageDir);
        clickSavePort(null);
        clickSavePath(null);
    }

    /**
     * Empty text is rejected. Otherwise a trailing slash is added, an existing file that is not a
     * directory is rejected, and a missing folder is created. For example, "/sdcard/Export"
     * becomes "/sdcard/Export/" and is created if absent.
     */
    public void clickSavePath(final View btn) {
        String exportPath=exportPathEdit.getText().toString();
        boolean valid=true;
        if(TextUtils.isEmpty(exportPath)){
            valid=false;
        }else{
            if(!exportPath.endsWith("/")){
                exportPath+="/";
            }
            File file=new File(exportPath);
            if(file.exists()){
                if(!file.isDirectory()){
                    valid=false;
                }
            }else if(!file.mkdirs()){
                valid=false;
            }
        }
        if(valid) {
            Editor editor=getSharedPreferences("sp_env", Context.MODE_PRIVATE).edit();
            if(editor.putString("export_path",exportPath).commit()){
                exportPathEdit.setText(exportPath);
                // Updates the in-memory value that getServerPath returns, so the restart below
                // serves the new folder.
                App.exportPath=exportPath;
                Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                ServerService.requestRestart(this);
            }else{
                Toast.makeText(this, getString(R.string.save_err), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.invalid_path), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Accepts 1 to 65535 after trimming. For example, " 8080 " is saved, while 0 or 70000 get the
     * port error. Text that is not a number makes parseInt throw, which is caught and shows the
     * same error.
     */
    public void clickSavePort(final View btn) {
        int port = -1;
        try {
            port = Integer.parseInt(portEdit.getText().toString().trim());
            if (port > 0 && port <= 65535) {
                Editor editor=getSharedPreferences("sp_env", Context.MODE_PRIVATE).edit();
                if(editor.putInt("port_int", port).commit()){
                    Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                    ServerService.requestRestart(this);
                }else{
                    Toast.makeText(this, getString(R.string.save_err), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.server_port_error), Toast.LENGTH_SHORT).show();
            }
        } catch (final Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.server_port_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The caller gets RESULT_OK only when a checkbox changed; otherwise the default result is
        // left in place.
        if(changed){
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,final boolean isChecked) {
        changed=true;
        if(buttonView==launchCheck){
            saveLaunch(isChecked);
        }else if(buttonView==versionCheck){
            saveVersion(isChecked);
        }else if(buttonView==buttonsCheck){
            saveButtons(isChecked);
        }else if(buttonView==fullPathCheck){
            saveFullPath(isChecked);
        }else if(buttonView==autoCheck){
            saveAutoStart(isChecked);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        launchCheck=findViewById(R.id.click_to_launch);
        versionCheck=findViewById(R.id.show_version);
        buttonsCheck=findViewById(R.id.show_buttons);
        fullPathCheck=findViewById(R.id.server_full_path);
        exportPathEdit=findViewById(R.id.export_path);
        portEdit=findViewById(R.id.server_port);
        autoCheck=findViewById(R.id.auto_server);
        SharedPreferences preferences=getSharedPreferences("sp_env", Context.MODE_PRIVATE);
        // These defaults match what clickDefault sets for the checkboxes and the port.
        launchCheck.setChecked(preferences.getBoolean("launch", true));
        versionCheck.setChecked(preferences.getBoolean("version", true));
        buttonsCheck.setChecked(preferences.getBoolean("buttons", true));
        fullPathCheck.setChecked(preferences.getBoolean("fullpath", false));
        exportPathEdit.setText(preferences.getString("export_path", App.exportPath));
        portEdit.setText(String.valueOf(preferences.getInt("port_int", 8864)));
        portEdit.requestFocus();
        autoCheck.setChecked(preferences.getBoolean("auto", false));
        // Attached after the initial setChecked calls, so loading the values neither saves them
        // back nor sets changed.
        launchCheck.setOnCheckedChangeListener(this);
        versionCheck.setOnCheckedChangeListener(this);
        buttonsCheck.setOnCheckedChangeListener(this);
        fullPathCheck.setOnCheckedChangeListener(this);
        autoCheck.setOnCheckedChangeListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home goes through onBackPressed so it also reports the changed result.
            this.onBackPressed();
        }
        return true;
    }

}
