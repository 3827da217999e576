// Stand-in for the platform's Yzj user service interface.
package kd.bos.yzj.interfaces;

import java.util.List;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public interface IYzjUserService {
    YzjConfig getConfig();

    // Deletes the users by openId; a user that cannot be deleted gets an operMsg.
    void delete(List<YzjUserModel> users);

    // Fills openId, name and status of each model found; type 0 finds by phone, otherwise by openId.
    void getUser(int type, List<YzjUserModel> users);
}
