package com.dralenia.android.incontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.incontrol.AppTest;
import com.dralenia.android.incontrol.R;
import com.dralenia.android.incontrol.component.Session;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void passwordSignInShowsOrganizationsAndGroups() {
        MainActivity main = signInAsAnn();
        RecyclerView groups = waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.mainGroupListRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2 ? list : null;
        });
        assertEquals(2, Session.getInstance().getOrganizationNames().size());
        assertNotNull(groups);
    }
}
