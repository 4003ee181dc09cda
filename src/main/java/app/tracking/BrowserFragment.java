/*
 * Hosts the Browser view and connects it to the shared UrlLoader. The host activity is notified on
 * attach and after the view is created, and it must implement Globals.FragmentAttachListener. Once
 * the view exists, the Browser is published in Globals and becomes the loader's view before the
 * queued loads are replayed.
 */
package app.tracking;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalnodex.server.Browser;
import com.dorvilix.CrazyMonkeyResidentClassik.R;

public class BrowserFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Globals.browser = view.findViewById(R.id.browser_view);

        // Detach the previous view, attach the browser and replay the queued loads
        UrlLoader loader = Globals.urlLoader;
        Browser browser = Globals.browser;
        // The loader's earlier view, if any, has its redirector cleared, so only the current
        // Browser keeps the loader as its redirector.
        if (loader.view != null)
            loader.view.setRedirector(null);
        loader.view = browser;
        loader.view.setRedirector(loader);
        // The size is read once, so any entry appended to pending during the replay is not visited
        // in this loop, and the list is not emptied here.
        int size = loader.pending.size();
        for (int i = 0; i < size; i++) {
            UrlLoader.PendingLoad request = loader.pending.get(i);
            if (request.isRedirect)
                loader.redirect(request.url);
            else
                loader.load(request.url);
        }

        try {
            ((Globals.FragmentAttachListener)getActivity()).onFragmentViewCreated(Globals.LoadState.BROWSER);
        } catch(ClassCastException e) {
            // The exception is rethrown with the activity named, so a host without the listener
            // fails with a readable message.
            throw new ClassCastException(getActivity().toString() + " must implement Globals.FragmentAttachListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Tracing is switched on before the layout that holds the Browser is inflated.
        Browser.enableTracing();

        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.browser, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            ((Globals.FragmentAttachListener)context).onFragmentAttached(Globals.LoadState.BROWSER);
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Globals.FragmentAttachListener");
        }
    }

}
