/*
 * Copies the extras of a UserInfoMainActivity's launch Intent into its matching fields, using each
 * field's annotation name as the extra key. Every field except userLv becomes null when its extra
 * is absent.
 */
package com.dalvorio.discuss.shuhuang.user;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class UserInfoMainActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    UserInfoMainActivity t = (UserInfoMainActivity) target;
    t.userName = t.getIntent().getStringExtra("userName");
    t.userPic = t.getIntent().getStringExtra("userPic");
    t.userId = t.getIntent().getStringExtra("userId");
    // An int extra needs a default, so the field's current value is passed and stays unchanged
    // when "userLv" is missing.
    t.userLv = t.getIntent().getIntExtra("userLv", t.userLv);
    t.readTime = t.getIntent().getStringExtra("readTime");
    t.readWords = t.getIntent().getStringExtra("readWords");
    t.birthday = t.getIntent().getStringExtra("birthday");
    t.intro = t.getIntent().getStringExtra("intro");
    t.gender = t.getIntent().getStringExtra("gender");
  }
}
