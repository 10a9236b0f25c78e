/*
 * Turns the activity's listen button back on when run; the toggle listener posts it two seconds
 * after disabling the button.
 */
package com.obnefen.nabby;

class ListenButtonReenabler implements Runnable
{
    final ListenToggleListener toggleListener;

    ListenButtonReenabler(ListenToggleListener toggleListener_)
    {
        toggleListener = toggleListener_;
    }

    @Override
    public void run()
    {
        toggleListener.activity.listenButton.setEnabled(true);
    }
}
