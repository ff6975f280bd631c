/*
 * Passes the outcome of an info fetch back to its Audio203842 owner. On success, the result and
 * item go to the owner's static handler; error codes -3 and -1 record the failing URL on the
 * owner.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class InfoFetchCallback implements InfoFetcher.Callback 
{
    final Audio203842 owner;
    final AudioItem item;

    InfoFetchCallback(Audio203842 owner, AudioItem item)
    {

        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onSuccess(InfoFetchResult info)
    {
        Audio203842.handleFetchedInfo(owner, item, info);
    }


    @Override
    public final void onError(String url, int errorCode)
    {
        // Any other error code leaves failedInfoUrl untouched, so a URL recorded earlier is kept.
        switch (errorCode)
        {
            case -3:
            case -1:
                owner.failedInfoUrl = url;
                break;

            default:
                break;
        }
    }
}
