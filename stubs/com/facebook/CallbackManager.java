// Stand-in for the Facebook SDK's CallbackManager (com.facebook): keeps the activity result it is handed.
package com.facebook;

import android.content.Intent;

public class CallbackManager
{
    public int lastRequestCode;
    public int lastResultCode;
    public Intent lastData;

    public static CallbackManager create()
    {
        return new CallbackManager();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        lastRequestCode = requestCode;
        lastResultCode = resultCode;
        lastData = data;
        return true;
    }
}
