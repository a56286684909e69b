/*
 * Stand-in for the onboarding library AndroidOnboarder (com.chyrta.onboarder), which no registry
 * here serves: a small working replacement, written from OnboardActivity's calls. This is one
 * page: a title, a description and an image, as resources.
 */
package com.chyrta.onboarder;

public class OnboarderPage {

    final int titleRes;
    final int descriptionRes;
    final int imageRes;

    public OnboarderPage(int titleRes, int descriptionRes, int imageRes) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.imageRes = imageRes;
    }
}
