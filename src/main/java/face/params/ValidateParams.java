package face.params;

/**
 * The parameters of one validate request (also imported as request.ValidateParams and, in the
 * upload list, as face.upload.UploadOptions). The controller that fills it and the task that
 * sends it bring its members.
 */
public class ValidateParams {
}
