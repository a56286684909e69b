/*
 * Stand-in for the onboarding library that the app calls under the obfuscated names d.b.a.a_2 and
 * d.b.a.d_2, which no registry here serves: a small working replacement under those names, written
 * from OnboardActivity's calls. This is one page: a title, a description and an image, as resources.
 */
package d.b.a;

public class d_2 {

    final int titleRes;
    final int descriptionRes;
    final int imageRes;

    public d_2(int titleRes, int descriptionRes, int imageRes) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.imageRes = imageRes;
    }
}
