package app.tracking;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.dorvilix.CrazyMonkeyResidentClassik.R;

import java.util.Timer;

/**
 * The loading screen: a progress bar and an error image that stays hidden until a failure. The
 * activity must implement Globals.FragmentAttachListener.
 */
public class LoadingFragment extends Fragment {
    public int maxProgress;
    public int progress;
    public Timer progressTimer;
    public ProgressBar progressBar;
    public ImageView errorImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progress_bar);
        errorImage = view.findViewById(R.id.error_image);
        ((Globals.FragmentAttachListener) getActivity()).onFragmentViewCreated(Globals.LoadState.FRAGMENT);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((Globals.FragmentAttachListener) context).onFragmentAttached(Globals.LoadState.FRAGMENT);
    }
}
