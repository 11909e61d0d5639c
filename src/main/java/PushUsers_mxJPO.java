/*
 * Exposes two program methods that both run UserSynchro.synchronize on the person name in the
 * first argument, swallow any exception, including a missing argument, and always return 0.
 */
import com.dassault_systemes.i3dx.appsservices.synchro.UserSynchro;

import matrix.db.Context;

public class PushUsers_mxJPO {

  public PushUsers_mxJPO() {
  }
  public PushUsers_mxJPO (final Context context, final String[] args)
      throws Exception
  {
  }

  /**
   * The result of synchronize is ignored, so callers cannot tell success from failure by the
   * return value.
   */
  public int pushPerson(final Context context, final String[] arg) throws Exception {

    try {
        String personUserName = arg[0];
        UserSynchro.synchronize(context, personUserName);
    } catch (Exception e) {
      // DO NOTHING
    }

    return 0;
  }

  /**
   * Same body as pushPerson: synchronizes arg[0] and returns 0 whatever happens.
   */
  public int updatePerson(final Context context, final String[] arg) throws Exception {

      try {
        String personUserName = arg[0];
        UserSynchro.synchronize(context, personUserName);

      } catch (Exception e) {
        // DO NOTHING
      }

    return 0;
  }

}
