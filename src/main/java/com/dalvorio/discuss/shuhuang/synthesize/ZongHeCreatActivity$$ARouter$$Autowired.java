/*
 * Copies the launch extras action, editor and data from the target activity's Intent into that
 * activity's fields of the same names.
 */
package com.dalvorio.discuss.shuhuang.synthesize;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class ZongHeCreatActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    ZongHeCreatActivity substitute = (ZongHeCreatActivity)target;
    // A missing int or boolean extra leaves the field's current value, and a missing data extra
    // becomes null.
    substitute.action = substitute.getIntent().getIntExtra("action", substitute.action);
    substitute.editor = substitute.getIntent().getBooleanExtra("editor", substitute.editor);
    substitute.data = substitute.getIntent().getStringExtra("data");
  }
}
