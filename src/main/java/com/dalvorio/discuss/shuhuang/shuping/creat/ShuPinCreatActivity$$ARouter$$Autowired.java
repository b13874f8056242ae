/*
 * Copies the launching Intent's "json", "data" and "editor" extras into the matching fields of the
 * ShuPinCreatActivity passed as target.
 */
package com.dalvorio.discuss.shuhuang.shuping.creat;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class ShuPinCreatActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    ShuPinCreatActivity substitute = (ShuPinCreatActivity)target;
    substitute.json = substitute.getIntent().getStringExtra("json");
    // A missing "editor" extra keeps the field's current value, which is false unless it was set
    // earlier.
    substitute.editor = substitute.getIntent().getBooleanExtra("editor", substitute.editor);
    substitute.data = substitute.getIntent().getStringExtra("data");
  }
}
