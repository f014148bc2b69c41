package start;

/** "!Back": the user presses the back key on the face verification screen in front. */
public class Back implements Step {
    @Override
    public void run(App app, String args) throws Exception {
        Face.front().onBackPressed();
        FaceSession.settle(app);
    }
}
