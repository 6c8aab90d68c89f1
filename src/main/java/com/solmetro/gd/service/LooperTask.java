/*
 * Holds a service and a Looper from construction and, when run, passes both to
 * GDService.attachLooper on whatever thread runs the task.
 */
package com.solmetro.gd.service;

import android.os.Looper;

final class LooperTask implements Runnable
{
    final GDService service;
    final Looper looper;

    LooperTask(GDService gdservice, Looper looper1)
    {
        super();
        service = gdservice;
        looper = looper1;
    }

    @Override
    public final void run()
    {
        GDService.attachLooper(service, looper);
    }
}
